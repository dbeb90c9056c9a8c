/*
 * Stores the given object directly in the inherited ref field when constructed.
 */
package java.lang.ref;

public class WeakReference extends Reference
{
	private WeakReference next;
	
	public WeakReference(Object ref){this.ref = ref;}

}
