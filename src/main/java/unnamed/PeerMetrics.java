package unnamed;

import com.calsavan.spin.api.common.Log;

/**
 * QoS metrics for the sessions of one peer.
 */
public class PeerMetrics extends SessionQosMetrics {

    String peerId;
    String personId;
    Peer peer;

    public PeerMetrics(String peerId) {
        this.peerId = peerId;
        // A missing peer or person makes lookupPersonId log and return null, so construction still
        // succeeds and updateScore retries the lookup later.
        peer = PeerManager.getInstance().getPeer(peerId);
        this.personId = lookupPersonId();
    }

    /**
     * Updates the score - also determines if score has changed enough to share
     * with the person of this peer.
     */
    public void updateScore(ConversationEntry session) {
        double score = 0;

        //Add the success bonus if this session was good at the end
        if (session.isOnline()) {
            score += SUCCESS_BONUS;
        }

        //Add the not failed bonus
        if (!session.isFailed()) {
            score += NOT_FAILED_BONUS;
        }

        long setupTime = session.getRefreshedAt().getTime() - session.getCreatedAt().getTime();
        score += (latencyScore(setupTime) * FORWARD_WEIGHT);

        long serviceTime = session.getStatusChangedAt().getTime() - session.getRefreshedAt().getTime();
        score += (transferScore(serviceTime) * TRANSFER_WEIGHT);

        //Account for the hop count
        int hopCount = session.getChangeCount();
        score += (hopScore(hopCount) * HOP_WEIGHT);

        // The score is at most 100 (50 + 10 + 10 + 15 + 15). For example, an online, not failed
        // session with 30 ms setup, 600 ms service and 2 hops gives 50 + 10 + 7.5 + 11.25 + 7.5 =
        // 86.25, which rounds to 86.
        this.score = Math.round(score);

        //If the scores fluctuate by more than 10, then it's time to tell our peers
        if (Math.abs(this.score - reportedScore) > 10) {
            // This is set before the person lookup, so a change that could not be sent is not
            // resent until the score moves more than 10 away from it again.
            reportedScore = this.score;

            if (personId == null) {
                personId = lookupPersonId();
                if (personId == null) {
                    return;
                }
            }

            //Tell the person associated with this peer what their score is
            UiNotifier.getInstance().sendStringLong(personId, reportedScore);
        }

    }


    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.insert(0, "PEER " + peerId + " ");
        return sb.toString();
    }

    private String lookupPersonId() {
        try {
            return peer.getPerson().getPersonId();

        }
        catch (Throwable t) {
            // Throwable is caught so that a null peer or person also ends here.
            Log.err("PeerMetrics", "Person for peer " + peerId + " is unknown.");
            return null;
        }
    }

    
}
