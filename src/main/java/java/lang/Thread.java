package java.lang;

import com.is2t.vm.support.InternalLimitsError;

/**
   A thread of execution, running either its target Runnable or an overridden run() method.
 */

public class Thread implements Runnable {

  /**
   * Thread minimum priority.
   */
  public static final int MIN_PRIORITY = 1;

  /**
   * Thread normal priority.
   */
  public static final int NORM_PRIORITY = 5;

  /**
   * Thread maximum priority.
   */
  public static final int MAX_PRIORITY = 10;

  /**
   * Generic name for threads
   */
  private static String someName() {
    // The index is incremented before use, so the first generated name is "thread1".
    return "thread"+(++SomeNameIndex);
  }
  
  /**
   * Generic name index for auto-create threads
   */
  public static  int SomeNameIndex=0;
  
  /**
   * Use when the thread is not started.
   */
  public static final int THREAD_NOT_STARTED_ID = -1 ;
  
  /**
   * Use when the thread is ended.
   */
  public static final int THREAD_ENDED_ID = -2 ;
  
  /**
   * This thread id or -1 if not started
   */
  public int id= THREAD_NOT_STARTED_ID;

  /**
   * Thread's priority.
   */
  private int priority;


  /**
   * Thread's name. Assume that this is always !=null ...
   */
  protected String name;
  
  /**
   * Thread's target. Could be null.
   */
  private Runnable target;

  /**
   * Thread class constructor.
   */
  private Thread(final int thePriority) {
    // Every public constructor ends up here through Thread(), so a new thread takes the priority
    // of the thread that creates it.
    priority = thePriority;
  }

  /**
   * Thread creation.
   */
  public Thread() {
    // Set its priority equal to the current thread priority
    this(currentThread().priority);
    // Set its name
    name = someName() ;
  }

  /**
   * Class constructor specifying the runnable target.
   * @param obj Object of the runnable to perform (should implement Runnable).
   */
  public Thread(final Runnable obj) {
    this(obj,null) ;
  }

  /**
   * Class constructor specifying the Name for this thread.
   * @param newName New name. If null, someName() is assigned.
   */
  public Thread(final String newName) {
    this(null,newName) ;
  }

  /**
   * Constructor - Creates a new thread.
   * @param obj Object of the runnable to perform (should implement Runnable).
   * @param newName New name. If null, someName() is assigned.
   */
  public Thread(final Runnable obj, final String newName) {
    this() ;
    // Thread() has already consumed a generated name. Passing null consumes a second one, so
    // SomeNameIndex advances by two.
    name = (newName==null)?someName() : newName ;
    target = obj;
  }

  /**
   * Return the number of alive threads in the virtual machine.
   * @return number of alive threads
   */
  public static native int activeCount() ;

  /**
   * Returns the currently running thread.
   *
   * @return The object
   */
  public native static Thread currentThread() ;

  /**
   * Returns the name of the thread.
   * @return The name
   */
  public final String getName() {return name;}

  /**
   * Return the priority of the thread.
   * @return priority
   */
  public final int getPriority() {return priority;}


  /**
   * Interrupt the thread (native part).
   */
  private native void interruptNative() ;

  /**
   * Interrupt the thread if it is alive.
   */
  public final void interrupt() {
    // Threads that were never started, or have ended (negative id), are left untouched.
    if (isAlive()) interruptNative();
  }
  /**
   * Return if a java thread is interrupted or not.
   * @return true if the current thread has been interrupted.
   */
  private static native boolean interrupted() ;

  /**
   * Checks if the thread is alive or not
   * @return boolean value which indicates if the thread is alive or not.
   */
  public final boolean isAlive() {
    // Both THREAD_NOT_STARTED_ID and THREAD_ENDED_ID are negative, so neither counts as alive.
    return id >=0 ;
  }

  /**
   * Wait for the end of another thread
   * @exception InterruptedException Thrown if the thread is interrupted.
   */
  public final void join() throws InterruptedException  {
    opJoin() ;
  }

  /**
   * Wait for the end of another thread.
   */

  private native void opJoin() ;

  /**
   * When an object implementing interface <code>Runnable</code> is used to
   * create a thread, starting the thread causes the object's
   * <code>run</code> method to be called in that separately executing
   * thread.<br>
   * The general contract of the method <code>run</code> is that it may take any
   * action whatsoever.
   *
   */
  public void run() {
  	if(target!= null) target.run();
  }

  /**
   * Sets the priority of the thread (native part).
   * @param value function argument that gives the wanted priority value
   */
  private native void setPriorityNative(final int value) ;

  /**
   * Sets the priority of the thread.
   * @param newPriority New priority.
   * @exception IllegalArgumentException Thrown if the function argument is out of range [MIN_PRIORITY..MAX_PRIORITY].
   */
  public final void setPriority(final int newPriority) {

    // Check if new priority is valid
    if ((newPriority < MIN_PRIORITY) || (newPriority > MAX_PRIORITY)) {

      // Throw an IllegalArgumentException
      throw new IllegalArgumentException();
    }

    // Change priority
    setPriorityNative(newPriority);
  }

  /**
   * Causes a currently running thread to sleep for a minimum amount of time.
   *
   * @param milis can take only long values (in ms).
   * @exception IllegalArgumentException Thrown if the function argument is negative.
   * @exception InterruptedException Thrown if the thread is interrupted.
   */
  public static void sleep(final long milis)
  throws InterruptedException {
    if (milis<0)
      throw new IllegalArgumentException();
    // Zero is accepted and passed through to opSleep.
    opSleep(milis);
  }

  /**
   * Causes the current thread to sleep for a minimum amount of time.
   *
   * @param milis can take only long values (in ms).
   * @exception InterruptedException Thrown if the thread is interrupted.
   */
  private static native void opSleep(final long milis) ;

  /**
   * Starts the execution of the thread.
   *
   * @exception IllegalThreadStateException is thrown if the thread was already started.
   */
  public synchronized void start() {

    // Check id
    if (id != THREAD_NOT_STARTED_ID) {
      // Any id other than THREAD_NOT_STARTED_ID, including THREAD_ENDED_ID, rejects the call, so a
      // thread can be started at most once.
      throw new IllegalThreadStateException();
    }

    // Start native process
    int startNativeResult = startNative() ;

    // If everything is OK
    if (startNativeResult == 0) {
      // Update counters
      updateThreadCounters() ;
    } else   // If a problem occured
    if (startNativeResult== -1) {
      // startNative codes: -1 means the limit on alive threads was reached, -2 means there is no
      // room for another stack. Any other nonzero code is reported as its number.
      throw new InternalLimitsError("Too many alive java threads ("+activeCount()+')');
    } else if (startNativeResult== -2) {
      throw new OutOfMemoryError("Stacks space");
    } else
    {
      throw new InternalLimitsError(String.valueOf(startNativeResult));
    }
  }

  /**
   * Starts the execution of the thread.
   *
   * @return 0 on success, otherwise an error code
   */
  private native int startNative() ;

  /**
   * Peak number of alive threads.
   */
  public static int PeakThreadCount = 1;

  /**
   * Total number of started threads.
   */
  public static int TotalStartedThreadCount = 1;

  /**
   * Updates the thread counters.
   */
  private synchronized static void updateThreadCounters() {

    TotalStartedThreadCount++;

    // This is read after the new thread started, so the new thread is included in the peak.
    int activeCount = activeCount();

    if(activeCount>PeakThreadCount) PeakThreadCount=activeCount;
  }

  /**
   * Resets the peak Thread Count.
   */
  public synchronized static void resetPeakThreadCount() {
    // The peak restarts from the current count, not from 1.
    PeakThreadCount=activeCount();
  }

  /**
   * Returns a string representation of this thread.
   *
   * @return  the name and priority of this thread
   */
  public String toString() {
    StringBuffer ret = new StringBuffer("Thread["); //$NON-NLS-1$
    ret.append(name);
    ret.append(',');
    ret.append(priority);
    ret.append(']');
    return ret.toString();
  }
  /**
   * Voluntarily stop in the middle of a real time thread.
   */
  public static void yield() {
    opYield() ;
  }

  private native static void opYield() ;

  /**
   * Runs a thread body between VM break points, storing any uncaught throwable.
   */
  private static void runWrapper(){
  	// breakRun hands control back to the VM at each stage. An uncaught throwable is stored before
  	// the final break so the VM can retrieve it.
  	try{breakRun();
	breakRun();
  	}
  	catch(Throwable t){storeException(t);breakRun();}
  }

  /**
   * Runs a class initializer, wrapping runtime exceptions in an ExceptionInInitializerError.
   *
   * @param clinitMethodPtr address of the class initializer method
   *
   */
  public static void clinitWrapper(final int clinitMethodPtr){
  	// Only RuntimeExceptions are wrapped. Errors thrown by the initializer propagate unchanged.
  	try{execClinit(clinitMethodPtr);}
	catch(RuntimeException t) {throw new ExceptionInInitializerError(t);} 
 }

  private native static void execClinit(int clinitMethodPtr);

  private native static void storeException(Throwable t);
  
  public native static void breakRun();

  static void main(String[] args){}
}
