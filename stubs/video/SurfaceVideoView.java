// Stand-in (stubs/): a SurfaceView that delivers its own video surface to surface listeners.
package video;

import playback.VideoListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceView;

import java.util.concurrent.CopyOnWriteArrayList;

public final class SurfaceVideoView extends SurfaceView {
    public final CopyOnWriteArrayList<VideoListener> listeners = new CopyOnWriteArrayList<>();

    public SurfaceVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Surface getVideoSurface() {
        return getHolder().getSurface();
    }
}
