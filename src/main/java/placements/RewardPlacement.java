/*
 * Immutable record of a placement name, a reward name and an amount, readable only through
 * toString; name "p", reward "coins" and amount 10 print as "p: 10 coins".
 */
package placements;

/** The IronSource placement a rewarded video was shown for, with its reward. */
public class RewardPlacement {

    private final String name;
    private final String rewardName;
    private final int rewardAmount;

    public RewardPlacement(String name, String rewardName, int rewardAmount) {
        this.name = name;
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;
    }

    @Override
    public String toString() {
        return name + ": " + rewardAmount + " " + rewardName;
    }
}
