// Stand-in (stubs/): the surface callback; hands the holder's surface and size to the player.
package playback;

import android.graphics.Rect;
import android.view.SurfaceHolder;

public final class VideoListener implements SurfaceHolder.Callback {
    private final VideoPlayer player;

    public VideoListener(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player.setVideoSurface(holder.getSurface());
        Rect frame = holder.getSurfaceFrame();
        player.setVideoSize(frame.width(), frame.height());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        player.setVideoSize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        player.setVideoSurface(null);
        player.setVideoSize(0, 0);
    }
}
