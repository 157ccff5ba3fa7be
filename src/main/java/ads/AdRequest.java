package ads;

/**
 * Extra targeting for one ad request. The controller sends none yet (its adRequest stays null).
 */
public final class AdRequest {
}
