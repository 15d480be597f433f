package unnamed;

/**
 * Records the start and end time of an activity.
 */
public class TimedRecord {
	private long startTime;
	private long endTime;
	
	public long getStartTime() {
		return startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	/**
	 * Both times start at 0. If only markStart was called, the result is negative, for example 0 -
	 * 1000 = -1000.
	 */
	public long getDuration(){
		return endTime - startTime;
	}
	
	public void markStart(){
		startTime = System.currentTimeMillis();
	}
	
	public void markEnd(){
		endTime = System.currentTimeMillis();
	}
}
