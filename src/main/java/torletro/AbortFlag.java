/*
 * Volatile stop flag; check throws a RuntimeException once abort is set.
 */
package torletro;

public class AbortFlag
{
  public volatile boolean abort;
  
  public AbortFlag(boolean abort){
    this.abort = abort;
  }
  
  public void check() { 		
    if (abort) throw new RuntimeException("abort");
  }
}
