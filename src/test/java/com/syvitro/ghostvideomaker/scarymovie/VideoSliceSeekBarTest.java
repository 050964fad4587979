/*
 * Robolectric tests drive the slice seek bar with drags after laying it out 1000 px wide over
 * 0..10000 with the slice at 2000..6000, and log each listener callback as "thumb:left-right" so
 * tests can check which thumb moved and where it stopped.
 */
package com.syvitro.ghostvideomaker.scarymovie;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoSliceSeekBarTest {

    syvitro_VideoSliceSeekBar bar = new syvitro_VideoSliceSeekBar(RuntimeEnvironment.getApplication(), null);
    List<String> calls = new ArrayList<>();

    @Before
    public void layOut() {
        bar.layout(0, 0, 1000, 40);
        bar.setMaxValue(10000);
        bar.setProgress(2000, 6000);
        bar.setSeekBarChangeListener((left, right) -> calls.add(bar.getSelectedThumb() + ":" + left + "-" + right));
    }

    @Test
    public void aTouchTakesTheNearerThumbAndLeftNeverPassesRight() {
        // The left thumb (1) is dragged toward 9000 and is held at the right thumb's 6000.
        Host.drag(bar, bar.calculateCorrds(2000), bar.calculateCorrds(9000));
        assertEquals(6000, bar.getLeftProgress());
        assertEquals("1:6000-6000", calls.get(1));

        bar.setProgress(2000, 6000);
        // Starting 5 px past 6000 picks the right thumb (2), which is held at the left thumb's
        // 2000; after release no thumb is selected.
        Host.drag(bar, bar.calculateCorrds(6000) + 5, bar.calculateCorrds(500));
        assertEquals(2000, bar.getRightProgress());
        assertEquals("2:2000-2000", calls.get(3));
        assertEquals(0, bar.getSelectedThumb());

        // A touch at 4000, away from both thumbs (now both at 2000), adds no callback.
        Host.drag(bar, bar.calculateCorrds(4000), bar.calculateCorrds(9000));
        assertEquals(4, calls.size());
    }

    @Test
    public void aBlockedSliceAndTheSettersMoveWithoutNotifying() {
        bar.setSliceBlocked(true);
        Host.drag(bar, bar.calculateCorrds(2000), bar.calculateCorrds(4000));
        assertEquals(2000, bar.getLeftProgress());

        // The setters report nothing, and the right value over the maximum is held at 10000, until
        // notifySeekBarValueChanged reports it with no thumb selected.
        bar.setLeftProgress(1000);
        bar.setRightProgress(20000);
        assertEquals(10000, bar.getRightProgress());
        assertEquals(0, calls.size());
        bar.notifySeekBarValueChanged();
        assertEquals("0:1000-10000", calls.get(0));
    }
}
