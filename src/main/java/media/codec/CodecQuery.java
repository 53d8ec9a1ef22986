package media.codec;

import android.media.MediaCodecInfo;

/**
 * Abstracts codec lookup: a count and indexed MediaCodecInfo access, plus support checks for a
 * MIME type with given capabilities.
 */
public interface CodecQuery {
   boolean isFormatSupported(String codecName, String mimeType, MediaCodecInfo.CodecCapabilities capabilities);

   boolean isHardwareAccelerated();

   boolean isSupported(String mimeType, MediaCodecInfo.CodecCapabilities capabilities);

   int getCodecCount();

   MediaCodecInfo getCodecInfoAt(int index);
}
