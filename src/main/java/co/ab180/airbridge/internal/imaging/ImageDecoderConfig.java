/*
 * Static helpers that apply single ImageDecoder constants for memory policy and allocator to a
 * decoder, plus a type check for decoder sources.
 */
package co.ab180.airbridge.internal.imaging;

import android.graphics.ImageDecoder;

public abstract class ImageDecoderConfig {
    // Only verifies that the argument is an ImageDecoder.Source.
    public static void checkSource(Object source) {
        // Any other type throws ClassCastException, while null passes the cast without error.
        ImageDecoder.Source decoderSource = (ImageDecoder.Source) source;
    }

    public static void useLowRamMemoryPolicy(ImageDecoder decoder) {
        decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_LOW_RAM);
    }

    public static void useHardwareAllocator(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_HARDWARE);
    }

    public static void useSoftwareAllocator(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
