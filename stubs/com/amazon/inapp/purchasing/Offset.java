// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing): only the members the app calls.
// A place in the user's list of receipts: here the number of receipts already handed out.
package com.amazon.inapp.purchasing;

public class Offset {

    public static final Offset BEGINNING = new Offset(0);

    final int position;

    private Offset(int position) {
        this.position = position;
    }

    static Offset at(int position) {
        return position == 0 ? BEGINNING : new Offset(position);
    }

    public static Offset fromString(String offset) {
        return at(Integer.parseInt(offset.trim()));
    }

    @Override
    public String toString() {
        return String.valueOf(position);
    }
}
