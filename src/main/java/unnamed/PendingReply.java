/*
 * Holds the outcome of a sent message: its result code, optional caller data, and whether an
 * answer has arrived.
 */
package unnamed;

public class PendingReply {
	
	private int result;
	private Object data;
	private boolean done;
	
	public PendingReply() {
		// -1000 marks a result not yet set.
		result = -1000;
		done = false;
	}

	public PendingReply(Object data) {
		result = -1000;
		this.data = data;
		done = false;
	}

	public void setResult(int result) {
		this.result = result;
		this.done = true;
	}
	
	public int getResult() {
		return result;
	}
	
	public void setData(Object data) {
		this.data = data;
	}
	
	public Object getData() {
		return data;
	}
	
	public boolean isDone() {
		return done;
	}
	
}
