/*
 * Checks the pure decision helpers in GuidedEntry: the choice of Today's main action, whether the
 * only garden may be selected automatically, and the steps of the capture wizard. next takes seven
 * arguments, the fourth being a garden count. Each case changes one or two arguments against its
 * neighbours to show which check wins.
 */
package pro.galnerix.app.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pro.galnerix.app.beta.GuidedEntry.CaptureStep;
import pro.galnerix.app.beta.GuidedEntry.Next;

/** Today's guided choices and the capture steps. */
public class GuidedEntryTest {
    @Test
    public void nextChecksInPriorityOrder() {
        // With the first argument false the answer is SIGN_IN, unless the sixth argument is true,
        // in which case the local draft is resumed instead.
        assertEquals(Next.SIGN_IN, GuidedEntry.next(false, true, false, 2, false, false, true));
        assertEquals(Next.RESUME_LOCAL_DRAFT, GuidedEntry.next(false, false, false, 0, false, true, false));
        // A true fifth argument gives LOCAL_ONLY, but a true sixth argument still wins over it.
        assertEquals(Next.LOCAL_ONLY, GuidedEntry.next(true, true, false, 2, true, false, false));
        assertEquals(Next.RESUME_LOCAL_DRAFT, GuidedEntry.next(true, true, false, 2, true, true, true));
        // A draft wins over a failed load while no garden is chosen, not once one is.
        assertEquals(Next.RESUME_LOCAL_DRAFT, GuidedEntry.next(true, false, true, 0, false, true, false));
        assertEquals(Next.RETRY_GARDENS, GuidedEntry.next(true, false, true, 0, false, true, true));
        // A true third argument gives RETRY_GARDENS even with gardens counted; with the second and
        // third arguments both false, the gardens are still loading.
        assertEquals(Next.RETRY_GARDENS, GuidedEntry.next(true, true, true, 2, false, false, false));
        assertEquals(Next.LOADING_GARDENS, GuidedEntry.next(true, false, false, 0, false, false, false));
        // With the seventh argument true, three gardens still give OPEN_GARDEN; without it one
        // garden opens, two ask for a pick, and none leaves LOCAL_ONLY.
        assertEquals(Next.OPEN_GARDEN, GuidedEntry.next(true, true, false, 3, false, false, true));
        assertEquals(Next.OPEN_GARDEN, GuidedEntry.next(true, true, false, 1, false, false, false));
        assertEquals(Next.PICK_GARDEN, GuidedEntry.next(true, true, false, 2, false, false, false));
        assertEquals(Next.LOCAL_ONLY, GuidedEntry.next(true, true, false, 0, false, false, false));
    }

    @Test
    public void theOnlyGardenIsChosenOnlyWithoutAnyEarlierChoiceOrDraft() {
        // Only the first call is true, and each of the others flips one argument away from it, so
        // every one of the six conditions is needed.
        assertTrue(GuidedEntry.mayAutoSelectOnlyGarden(true, true, 1, false, false, false));
        assertFalse(GuidedEntry.mayAutoSelectOnlyGarden(false, true, 1, false, false, false));
        assertFalse(GuidedEntry.mayAutoSelectOnlyGarden(true, false, 1, false, false, false));
        assertFalse(GuidedEntry.mayAutoSelectOnlyGarden(true, true, 2, false, false, false));
        assertFalse(GuidedEntry.mayAutoSelectOnlyGarden(true, true, 1, true, false, false));
        assertFalse(GuidedEntry.mayAutoSelectOnlyGarden(true, true, 1, false, true, false));
        assertFalse(GuidedEntry.mayAutoSelectOnlyGarden(true, true, 1, false, false, true));
    }

    @Test
    public void captureStepsGoForwardWhenValidAndBackToNone() {
        // The wizard starts at WHAT, stays put while the current step is invalid, and stops at
        // REVIEW.
        CaptureStep step = GuidedEntry.begin();
        assertEquals(CaptureStep.WHAT, step);
        assertEquals(CaptureStep.WHAT, GuidedEntry.forward(step, false));
        step = GuidedEntry.forward(GuidedEntry.forward(step, true), true);
        assertEquals(CaptureStep.REVIEW, step);
        assertEquals(CaptureStep.REVIEW, GuidedEntry.forward(step, true));
        // NONE lies outside the wizard, so forward leaves it there, while back walks from REVIEW
        // through WHERE and WHAT to NONE.
        assertEquals(CaptureStep.NONE, GuidedEntry.forward(CaptureStep.NONE, true));
        assertEquals(CaptureStep.WHERE, GuidedEntry.back(step));
        assertEquals(CaptureStep.WHAT, GuidedEntry.back(CaptureStep.WHERE));
        assertEquals(CaptureStep.NONE, GuidedEntry.back(CaptureStep.WHAT));
        assertEquals(CaptureStep.NONE, GuidedEntry.back(CaptureStep.NONE));
    }
}
