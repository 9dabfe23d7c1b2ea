package com.meldelix.core.localstorage.fileaccess;

import java.io.Serializable;

/**
 * An object that FileAccess writes and reads whole; it readies its fields before it is written and
 * after it is read back.
 */
public abstract class SerializableObject implements Serializable {

    /**
     * Kept fixed so that stored files stay readable after compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    public abstract void preSerialize();

    public abstract void postInflation();
}
