/*
 * Function object applied to the previous chat UI snapshot. It returns a copy with the active
 * conversation and the session-list fields replaced. The sessions, plans, loading flag, total
 * count and seen set are captured at construction and written into the copy as given.
 */
package app.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import functions.FloatListener;
import runtime.Checks;
import runtime.FunctionBase;

public final class StateUpdater extends FunctionBase implements FloatListener {
    public final Object availablePlansUsd;
    public final ArrayList availableSessions;
    public final boolean isLoadingSessions;
    public final int nextSessionRefreshAt;
    public final LinkedHashSet seenSeq;
    public final int totalCount;

    public StateUpdater(ArrayList arrayList, List list, boolean z, int i, LinkedHashSet linkedHashSet, int i2) {
        this.availableSessions = arrayList;
        this.availablePlansUsd = list;
        this.isLoadingSessions = z;
        this.totalCount = i;
        this.seenSeq = linkedHashSet;
        this.nextSessionRefreshAt = i2;
    }

    @Override
    public final Object invoke(Object obj) {
        DaniUiSnapshot daniUiSnapshot = (DaniUiSnapshot) obj;
        Checks.checkNotNullParameter("prev", daniUiSnapshot);
        // AppState's id and title win when they are non-empty; an empty string keeps the previous
        // value, so "" with a previous id of "c1" gives "c1".
        String str = AppState.activeCid;
        if (str.length() == 0) {
            str = daniUiSnapshot.activeCid;
        }
        String str2 = AppState.activeTitle;
        if (str2.length() == 0) {
            str2 = daniUiSnapshot.activeConvTitle;
        }
        // A negative nextSessionRefreshAt keeps the previous sessionsSeq; for example -1 keeps it,
        // while 5 sets it to 5.
        return DaniUiSnapshot.copy(daniUiSnapshot, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0f, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, str, str2, this.availableSessions, (List) this.availablePlansUsd, this.isLoadingSessions, this.totalCount, this.seenSeq, this.nextSessionRefreshAt < 0 ? daniUiSnapshot.sessionsSeq : this.nextSessionRefreshAt, null, null, null, null, -1, 7681);
    }
}
