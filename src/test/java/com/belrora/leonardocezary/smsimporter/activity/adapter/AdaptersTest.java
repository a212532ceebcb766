/*
 * Builds rows from ImportListAdapter, HelpAdapter and MainListAdapter inside a Robolectric
 * activity and clicks or reads their views directly. The tests cover how ticks drive the Import
 * button's state, how a recycled row is rebound, and how help and main rows differ in text while
 * sharing icon handling.
 */
package com.belrora.leonardocezary.smsimporter.activity.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrora.leonardocezary.smsimporter.model.PhoneNumber;
import com.belrora.leonardocezary.smsimporter.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rows of the three list adapters. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * A set-up activity gives the adapters a context to inflate from; the list is only the parent
     * passed to getView.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ListView list = new ListView(activity);

    @Test
    public void theImportButtonIsOnWhileOneNumberIsTicked() {
        Button button = new Button(activity);
        // Starts disabled, so a later enabled state can only come from the adapter.
        button.setEnabled(false);
        PhoneNumber first = new PhoneNumber("+111");
        PhoneNumber second = new PhoneNumber("+222");
        ImportListAdapter adapter = new ImportListAdapter(activity, Arrays.asList(first, second), button);
        CheckBox firstBox = (CheckBox) adapter.getView(0, null, list).findViewById(R.id.checkBox);
        CheckBox secondBox = (CheckBox) adapter.getView(1, null, list).findViewById(R.id.checkBox);
        assertEquals("+222", secondBox.getText().toString());

        // Tick first, tick second, untick first: exactly one number stays ticked, and the button
        // must remain enabled at full alpha.
        firstBox.performClick();
        secondBox.performClick();
        firstBox.performClick();

        assertTrue(button.isEnabled());
        assertEquals(1f, button.getAlpha(), 0f);
        assertTrue(second.isSelected() && !first.isSelected());

        // Unticking the last ticked number turns the button off and dims it to 0.7.
        secondBox.performClick();

        assertFalse(button.isEnabled());
        assertEquals(0.7f, button.getAlpha(), 0.001f);
    }

    @Test
    public void aRecycledRowShowsItsNewNumbersTick() {
        PhoneNumber first = new PhoneNumber("+111");
        // Preselected, so a row rebound without refreshing its box would wrongly show a tick.
        first.setSelected(true);
        ImportListAdapter adapter = new ImportListAdapter(activity, Arrays.asList(first, new PhoneNumber("+222")), new Button(activity));
        View row = adapter.getView(0, null, list);

        // Hands position 0's row back as the convertView for position 1, the way a ListView
        // recycles.
        View recycled = adapter.getView(1, row, list);

        CheckBox box = (CheckBox) recycled.findViewById(R.id.checkBox);
        assertEquals("+222", box.getText().toString());
        assertFalse(box.isChecked());
        // Rebinding the box must not untick the number the row showed before.
        assertTrue(first.isSelected());
    }

    @Test
    public void helpRowsAreIndentedAndMainRowsAreNot() {
        String[] items = {"One", "Two"};
        Integer[] icons = {android.R.drawable.ic_menu_help, android.R.drawable.ic_menu_info_details};

        View help = new HelpAdapter(activity, items, icons).getView(1, null, list);
        View main = new MainListAdapter(activity, items, icons).getView(1, null, list);

        // Help rows are indented with four tabs; main rows use the text as given, and both take
        // the icon at the same index.
        assertEquals("\t\t\t\tTwo", ((TextView) help.findViewById(R.id.item)).getText().toString());
        assertEquals("Two", ((TextView) main.findViewById(R.id.item)).getText().toString());
        assertEquals(android.R.drawable.ic_menu_info_details, shadowOf(((ImageView) help.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        assertEquals(android.R.drawable.ic_menu_info_details, shadowOf(((ImageView) main.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
    }
}
