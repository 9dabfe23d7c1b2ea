package com.meldelix.gson;

import com.meldelix.gson.internal.$Gson$Preconditions;

import java.util.Iterator;
import java.util.Stack;

/**
 * Maintains a stack of ancestor objects used for detecting recursive references during serialization and deserialization.
 * Recursive references would cause infinite loops so we use this object to detect them.
 *
 */
final class MemoryRefStack {

  private final Stack<ObjectTypePair> stack = new Stack<ObjectTypePair>();

  public ObjectTypePair push(ObjectTypePair obj) {
    // Nulls are rejected on push, so contains() never has to deal with a null entry.
    $Gson$Preconditions.checkNotNull(obj);
    return stack.push(obj);
  }

  public ObjectTypePair pop() {
    return stack.pop();
  }

  public boolean isEmpty(){
	  return stack.isEmpty();
  }
  
  public ObjectTypePair peek(){
	  return stack.peek();
  }
  /**
   * Look for the specified ObjectTypePair
   * @param obj the ObjectTypePair to look for
   * @return true if the specified ObjectTypePair is in the stack, false otherwise
   */
  public boolean contains(ObjectTypePair obj){

	  // A null argument is reported as not present rather than throwing.
	  if(obj != null){
		  Iterator<ObjectTypePair> it = stack.iterator();

		  while(it.hasNext()){
			  ObjectTypePair top = it.next();

			  // Objects are compared by identity, not equals(), so two equal but separate objects
			  // are not seen as a cycle; the type must also match, so one object seen under two
			  // types is not a match.
			  if(top.getObject() == obj.getObject() && top.type.equals(obj.type)){
				  return true;
			  }
		  }
	  }

	  return false;
  }


}
