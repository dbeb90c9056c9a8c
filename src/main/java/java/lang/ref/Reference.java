/*
 * Holds one object that get returns until clear sets it to null.
 */
package java.lang.ref;

public abstract class Reference 
{
	protected Object ref;

	public Object get(){
		return ref; 
	}
	
	public void clear(){ref = null;}
}
