package com.prirator.Recognition;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.prirator.ViewHolder.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceRecTest {
    /** Head oval side/top/bottom, eye top, eye gap, eye width, mouth half width. */
    public static final int[] OWNER = {60, 50, 240, 122, 6, 32, 20};
    public static final int[] OTHER = {30, 75, 300, 136, 30, 26, 38};

    /** A 240x320 portrait frame with a drawn face, moved right by dx and lightened by light. */
    public static Bitmap face(int[] f, int dx, int light) {
        Bitmap bitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(70 + light, 80 + light, 90 + light));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(200 + light, 160 + light, 140 + light));
        canvas.drawOval(f[0] + dx, f[1], 240 - f[0] + dx, f[2], paint);
        paint.setColor(Color.rgb(30 + light, 25 + light, 30 + light));
        canvas.drawOval(120 - f[4] - f[5] + dx, f[3], 120 - f[4] + dx, f[3] + 26, paint);
        canvas.drawOval(120 + f[4] + dx, f[3], 120 + f[4] + f[5] + dx, f[3] + 26, paint);
        canvas.drawRect(120 - f[6] + dx, f[2] - 45, 120 + f[6] + dx, f[2] - 35, paint);
        return bitmap;
    }

    /** Sky over a field with a dark bush: contrast, but no face. */
    private static Bitmap scene() {
        Bitmap bitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(120, 140, 90));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 230, 240));
        canvas.drawRect(0, 0, 240, 150, paint);
        paint.setColor(Color.rgb(40, 60, 30));
        canvas.drawCircle(170, 190, 50, paint);
        return bitmap;
    }

    @Test
    public void trainedModelSurvivesRestartAndMatchesOnlyTheOwner() {
        Constants.getInstance().setContext(RuntimeEnvironment.getApplication());
        new File(Constants.getInstance().getDLibImageDirectoryPath()).mkdirs();
        for (int dx = -6; dx <= 6; dx += 6) DataService.getInstance().addImagesToList(face(OWNER, dx, 0));
        DataService.getInstance().actualizeModel();
        DataService.getInstance().saveToStorage("User");
        new FaceRec(Constants.getInstance().getDLibDirectoryPath()).train();

        FaceRec restarted = new FaceRec(Constants.getInstance().getDLibModelPath());
        restarted.initFaceDescriptors();
        assertEquals(3, restarted.recognize(face(OWNER, 3, 40)));
        assertEquals(0, restarted.recognize(face(OTHER, 0, 0)));
        assertEquals(0, restarted.recognize(scene()));
    }

    @Test
    public void detectFindsTheFaceOnlyWhereThereIsOne() {
        FaceRec faceRec = new FaceRec("");
        assertEquals(1, faceRec.detect(face(OWNER, -4, 20)));
        assertEquals(0, faceRec.detect(Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888)));
        assertEquals(0, faceRec.detect(scene()));
    }
}
