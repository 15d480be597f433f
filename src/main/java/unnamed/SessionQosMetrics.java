/*
 * Counts outcomes and timings of finished sessions and turns each session into a score.
 * recordSession is the entry point: it bumps the counters and totals first, then calls the
 * abstract updateScore, which a subclass such as PeerMetrics builds from the step functions below
 * and the weight constants. score and reportedScore are shared with the subclass, which compares
 * them to decide when to pass the score on.
 */
package unnamed;

/**
 * QoS metrics gathered from sessions, and the score derived from them.
 */
public abstract class SessionQosMetrics {

	long totalSessions;
	long successCount;
	long failureCount;
	long setupTimeTotal;
	long transferTimeTotal;
	long directCount;
	long forwardCount;
	long failCount;
	long bytesTotal;
	
	/**
	 * score is the value set by the latest updateScore call; reportedScore is the last value
	 * passed on, and PeerMetrics only updates it when score moves by more than 10.
	 */
	protected long score;
	protected long reportedScore;
	
	/**
	 * In PeerMetrics the parts add up to at most 50+10+10+15+15 = 100. An online, not failed
	 * session with 10 ms setup, 600 ms transfer and 2 hops scores 50+10+1*10+0.75*15+0.5*15 =
	 * 88.75, which rounds to 89.
	 */
	protected static final int SUCCESS_BONUS = 50;
	protected static final int NOT_FAILED_BONUS = 10;

	protected static final int FORWARD_WEIGHT = 10;
	
	protected static final int TRANSFER_WEIGHT = 15;
	
	protected static final int HOP_WEIGHT = 15;
	
	public SessionQosMetrics() {
		totalSessions = 0;
		successCount = 0;
		failureCount = 0;
		setupTimeTotal = 0;
		transferTimeTotal = 0;
		directCount = 0;
		forwardCount = 0;
		failCount = 0;
		bytesTotal = 0;
		score = 0;
		reportedScore = 0;
	}

	public long getTotalSessions() {
		return totalSessions;
	}

	public void setTotalSessions(long totalSessions) {
		this.totalSessions = totalSessions;
	}
	
	public long getSuccessCount() {
		return successCount;
	}

	public void incrementSuccessCount() {
		this.successCount++;
	}

	public long getFailureCount() {
		return failureCount;
	}

	public void incrementFailureCount() {
		this.failureCount++;
	}

	public double averageSetupTime() {
		
		//No sessions yet
		if (totalSessions == 0) {
			return 0;
		}
		
		// Both operands are long, so the division drops the fraction before widening: 1500 ms over
		// 4 sessions gives 375.0.
		return setupTimeTotal / totalSessions;
	}
	
	public void addSetupTime(long time) {
		this.setupTimeTotal += time;
	}

	public double averageTransferTime() {
		
		//No successful sessions yet
		if (successCount == 0) {
			// With no successful session, 10000 is returned instead of 0.
			return 10000;
		}
		
		return transferTimeTotal / successCount;
	}

	public void addTransferTime(long time) {
		this.transferTimeTotal += time;
	}

	public long getDirectCount() {
		return directCount;
	}

	public void incrementDirectCount() {
		this.directCount++;
	}

	public long getForwardCount() {
		return forwardCount;
	}

	public void incrementForwardCount() {
		this.forwardCount++;
	}

	public long getFailCount() {
		return failCount;
	}

	public void incrementFailCount() {
		this.failCount++;
	}

	public long getBytesTotal() {
		return bytesTotal;
	}

	public double sessionsPerByte() {
		if (bytesTotal == 0) {
			return 0;
		}
		// The cast keeps the fraction; 3 sessions over 12 gives 0.25.
		return (double) totalSessions / bytesTotal;
		
	}
	public void addBytes(long bytes) {
		this.bytesTotal += bytes;
	}
	
	/**
	 * Records the metrics of a finished session and updates the score
	 * @param session The finished session
	 */
	public void recordSession(ConversationEntry session) {
		// Each session raises exactly one of successCount and failureCount, so their sum tracks
		// totalSessions unless setTotalSessions overwrites it.
		this.totalSessions++;
		if (session.isOnline()) {
			incrementSuccessCount();
		}
		else {
			incrementFailureCount();
		}
		
		long setupTime = session.getRefreshedAt().getTime() - session.getCreatedAt().getTime();
		
		addSetupTime(setupTime);
		
		long serviceTime = session.getStatusChangedAt().getTime() - session.getRefreshedAt().getTime();
		addTransferTime(serviceTime);
		// The checks run in order: ready counts as direct, otherwise failed counts as a fail,
		// otherwise not busy counts as a forward; a busy session counts in none of the three.
		if (session.isReady()) {
			incrementDirectCount();
		}
		else if (session.isFailed()) {
			incrementFailCount();
		}
		else if (!session.isBusy()) {
			incrementForwardCount();
		}
		
		// bytesTotal grows by the session's change count.
		addBytes(session.getChangeCount());

		//Update the score
		updateScore(session);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SESSION QOS METRICS: {TM=");
		sb.append(totalSessions);
		sb.append(",SM=");
		sb.append(successCount);
		sb.append(",FM=");
		sb.append(failureCount);
		sb.append("},{SL=");
		sb.append(averageSetupTime());
		sb.append(",FL=");
		sb.append(averageTransferTime());
		sb.append("},{DC=");
		sb.append(directCount);
		sb.append(",FC=");
		sb.append(failCount);
		sb.append(",FWDC=");
		sb.append(forwardCount);
		sb.append("},{CA=");
		sb.append(bytesTotal);
		sb.append("}");
		return sb.toString();
	}
	
	public long getScore() {
		return score;
	}

	/**
	 * Get nominal forward ratio on this node
	 * @return Number forwards / number of sessions
	 */
	protected double forwardRatio() {
		if (forwardCount == 0) {
			return 0;	//No forwards
		}
		
		return (double) forwardCount / totalSessions;
	}

	/**
	 * Gets the score associated with a given latency
	 */
	protected double latencyScore(long millis) {
		// Lower latency earns more; 35 ms falls in the second band and gives 0.75, and anything
		// over 200 ms gives 0.
		if (millis <= 20) {
			return 1;
		}
		else if (millis <= 50) {
			return 0.75;
		}
		else if (millis <= 100) {
			return 0.5;
		}
		else if (millis <= 200) {
			return 0.25;
		}
		else {
			return 0;
		}
	}

	/**
	 * Gets the score associated with a given transfer time
	 */
	protected double transferScore(long millis) {
		// Same banding as latencyScore on a wider scale; 1200 ms gives 0.25.
		if (millis <= 500) {
			return 1;
		}
		else if (millis <= 750) {
			return 0.75;
		}
		else if (millis <= 1000) {
			return 0.5;
		}
		else if (millis <= 2000) {
			return 0.25;
		}
		else {
			return 0;
		}
	}

	protected double hopScore(int hops) {
		// Only 1, 2 or 3 hops earn anything; 0 or more than 3 hops give 0.
		if (hops == 1) {
			return 1;
		}
		else if (hops == 2) {
			return 0.5;
		}
		else if (hops == 3) {
			return 0.25;
		}
		else {
			return 0;
		}
	}

	protected long boostByAge(long score) {
		//Boost the score while only few sessions are recorded
		if (totalSessions < 5) {
			// Sessions with fewer than 5, 10 or 20 recorded get 15, 10 or 5 extra points, and the
			// result is capped at 100: 92 with 3 sessions becomes 107, then 100.
			score += 15;
		}
		else if (totalSessions < 10) {
			score += 10;
		}
		else if (totalSessions < 20) {
			score += 5;
		}
		
		if (score > 100) {
			return 100;
		}
		return score;
	}

	/**
	 * Updates the score from a finished session.
	 */
	protected abstract void updateScore(ConversationEntry session);

}
