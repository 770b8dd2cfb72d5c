package com.intel.unite.unite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.intel.unite.R;

import org.junit.Test;

/** The jobs of the session screen, each run against the stand-in hub. */
public class SessionTest extends SessionTestBase {

    @Test
    public void participantsGridFiltersAndCounts() throws Exception {
        join("Carol");
        hub.presentPicture("Alice");
        hub.presentPicture("Bob");
        waitFor(() -> service.getHubState().getUsers().size() == 4, 5000);
        session.findViewById(R.id.menu_participants).performClick();
        settle(100);
        View grid = session.participantsFragment.getView();
        String shown = texts(grid);
        assertTrue(shown, shown.contains("Participants (3)") && shown.contains("Alice") && shown.contains("Bob") && shown.contains("Carol"));
        assertEquals("3", ((TextView) session.findViewById(R.id.participant_count)).getText().toString());
        ((EditText) grid.findViewById(R.id.participant_search)).setText("ALI");
        settle(100);
        shown = texts(grid);
        assertTrue(shown, shown.contains("Participants (1)") && shown.contains("Alice"));
        assertFalse(shown, shown.contains("Bob"));
    }
}
