/*
 * Stateless rules for the guided capture flow. next() chooses the entry screen from session flags.
 * begin(), forward() and back() step through the capture wizard from WHAT to WHERE to REVIEW; the
 * caller holds the current step.
 */
package pro.galnerix.app.beta;

/** Shared decision rules for the guided capture flow. */
public final class GuidedEntry {
  public enum Next {
    SIGN_IN,
    LOADING_GARDENS,
    RETRY_GARDENS,
    RESUME_LOCAL_DRAFT,
    PICK_GARDEN,
    OPEN_GARDEN,
    LOCAL_ONLY
  }

  public enum CaptureStep {
    NONE,
    WHAT,
    WHERE,
    REVIEW
  }

  private GuidedEntry() {
    // Static decision functions only.
  }

  /**
   * Checks run in priority order. A local draft wins when signed out or local-only, and also wins
   * before garden loading unless a garden is already chosen. Example: signed in and loaded, no
   * selection, count 1 gives OPEN_GARDEN; count 0 gives LOCAL_ONLY.
   */
  public static Next next(
      boolean signedIn,
      boolean gardensLoaded,
      boolean gardensFailed,
      int gardenCount,
      boolean localOnly,
      boolean localDraft,
      boolean gardenSelected) {
    if (!signedIn) return localDraft ? Next.RESUME_LOCAL_DRAFT : Next.SIGN_IN;
    if (localOnly) return localDraft ? Next.RESUME_LOCAL_DRAFT : Next.LOCAL_ONLY;
    if (localDraft && !gardenSelected) return Next.RESUME_LOCAL_DRAFT;
    if (gardensFailed) return Next.RETRY_GARDENS;
    if (!gardensLoaded) return Next.LOADING_GARDENS;
    if (gardenSelected || gardenCount == 1) return Next.OPEN_GARDEN;
    if (gardenCount > 1) return Next.PICK_GARDEN;
    return Next.LOCAL_ONLY;
  }

  public static CaptureStep begin() {
    return CaptureStep.WHAT;
  }

  /**
   * Invalid input keeps the current step. REVIEW and NONE never advance.
   */
  public static CaptureStep forward(CaptureStep current, boolean valid) {
    if (!valid) return current;
    switch (current) {
      case WHAT:
        return CaptureStep.WHERE;
      case WHERE:
        return CaptureStep.REVIEW;
      default:
        return current;
    }
  }

  /**
   * Going back from WHAT leaves the wizard with NONE, and NONE stays NONE.
   */
  public static CaptureStep back(CaptureStep current) {
    switch (current) {
      case WHAT:
        return CaptureStep.NONE;
      case WHERE:
        return CaptureStep.WHAT;
      case REVIEW:
        return CaptureStep.WHERE;
      default:
        return CaptureStep.NONE;
    }
  }

  /**
   * All six conditions must hold: for example, exactly one garden loaded, none selected, no draft,
   * and not in local-only mode.
   */
  public static boolean mayAutoSelectOnlyGarden(
      boolean signedIn,
      boolean gardensLoaded,
      int gardenCount,
      boolean gardenSelected,
      boolean localDraft,
      boolean localOnly) {
    return signedIn
        && gardensLoaded
        && gardenCount == 1
        && !gardenSelected
        && !localDraft
        && !localOnly;
  }
}
