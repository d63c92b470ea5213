/*
 * Records a pitch anew over an earlier one and checks the joined result. A part that is recorded
 * and then removed must leave no trace, and the kept parts must appear in their recorded order.
 * The video and sound samples of the joined file are compared with those of the kept clips laid
 * end to end. The file's top-level MP4 boxes must also add up to its exact length.
 */
package nl.norrotor.jobtease.pitch;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.search.SearchPitchNewActivity;
import nl.norrotor.jobtease.search.SearchWatchPitchActivity;

import static org.junit.Assert.assertEquals;

public class JoinPartsTest extends PitchTestBase {

    @Test
    public void theJoinHoldsTheKeptPartsInOrderAndReplacesTheEarlierPitch() throws Exception {
        Tease tease = draft();
        // The path is taken before recording: review() writes earlier.mp4 there, so the sample
        // check below passes only if the join overwrote this same file.
        String path = app.getPitchVideoPath(app.getPitchId());
        SearchWatchPitchActivity review = review(tease, "earlier.mp4");
        touch(review, R.id.startOverButton);
        SearchPitchNewActivity recorder = next(review, SearchPitchNewActivity.class);
        click(recorder, "Wissel camera");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        hold(recorder, "part1.mp4", 3000);
        hold(recorder, "part2.mp4", 4000);
        // A third part, 2.8 s long, that the next two clicks remove again.
        hold(recorder, "earlier.mp4", 2800);
        click(recorder, "Wijzig");
        // The removed part is the last one, earlier.mp4, so none of its samples may show up
        // between part2 and part3.
        click(recorder, "Verwijder laatste deel");
        hold(recorder, "part3.mp4", 4000);
        click(recorder, "Klaar");
        next(recorder, SearchWatchPitchActivity.class);

        // "vide" and "soun" are the MP4 handler types of video and audio tracks; each kind is
        // compared separately.
        for (String handler : new String[] {"vide", "soun"}) {
            // A list comparison, so both the order of the parts and the absence of the removed one
            // are checked.
            assertEquals(samples(handler, "part1.mp4", "part2.mp4", "part3.mp4"), samples(handler, path));
        }
        long boxes = 0;
        // If the box sizes add up to the file length, the file holds nothing but whole boxes, for
        // example no tail left over from the file it replaced.
        for (Box box : new IsoFile(path).getBoxes()) {
            boxes += box.getSize();
        }
        assertEquals(new File(path).length(), boxes);
    }

    /** The samples of the tracks of one kind in these files (clip names or paths), one after another. */
    private List<ByteBuffer> samples(String handler, String... files) throws Exception {
        List<ByteBuffer> samples = new ArrayList<>();
        for (String name : files) {
            File file = new File(name);
            // Relative names are clip resources and are copied to a temp file, because
            // MovieCreator.build reads a path; absolute paths, like the joined pitch, are read in
            // place.
            if (!file.isAbsolute()) {
                file = File.createTempFile("clip", ".mp4");
                write(file, clip(name));
            }
            for (Track track : MovieCreator.build(file.getPath()).getTracks()) {
                if (track.getHandler().equals(handler)) {
                    for (Sample sample : track.getSamples()) {
                        samples.add(sample.asByteBuffer());
                    }
                }
            }
        }
        return samples;
    }
}
