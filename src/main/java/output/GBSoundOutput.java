/*
 * Turns Game Boy sound controller output into stereo 16-bit samples. updateBuffer receives a
 * running cycle count within the frame and advances the controller in slices one output sample
 * long. For each slice it averages every channel, mixes the enabled terminals into left and right,
 * and reports each channel's level to the amplitude listener. Cycles that do not fill a whole
 * sample carry over in subSampleCycles and sample. finishFrame plays the buffer and restarts the
 * count at zero. setController must be called before updateBuffer or channelDisabled.
 */
package output;

import components.sound.GBSoundController;

import platform.SoundOutput;

public class GBSoundOutput extends SoundOutput {
    private static final String[] CHANNEL_NAMES = {"Channel 1", "Channel 2", "Wave Channel", "Noise Channel"};
    private static final int[] CHANNEL_MIN_VALUES = {-15, -15, -15, -15}, CHANNEL_MAX_VALUES = {15, 15, 15, 15};
    private final double CYCLES_PER_SAMPLE;
    private GBSoundController controller;
    private final int[] amplitude = new int[4];
    private int prevCycles, subSampleCycles;
    private double sampleError;
    private final boolean[] channelMuted = new boolean[4];
    private final int[] sample = new int[4];

    public GBSoundOutput(String platformArchitectureName, int sampleRate, int bufferSize) {
        super(platformArchitectureName, sampleRate, bufferSize, 2);
        // At 44100 Hz this is 4194304/44100, about 95.1 cycles per sample.
        CYCLES_PER_SAMPLE = 4194304.0 / sampleRate;
        // Four bytes per stereo frame: at 44100 Hz, ceil(86.13) = 87 frames, giving 348 bytes.
        buffer = new byte[((int)Math.ceil(sampleRate/512.0)<<1)<<1];
    }


    public void setController(GBSoundController controller) {
        this.controller = controller;
    }


    @Override
    public void setChannelMuted(int channel, boolean state) {
        if(channel >= 0 && channel < channelMuted.length) {
            channelMuted[channel] = state;
        }
    }

    @Override
    public String[] getChannelNames() {
        return CHANNEL_NAMES;
    }

    @Override
    public int[] getChannelMinValues() {
        return CHANNEL_MIN_VALUES;
    }

    @Override
    public int[] getChannelMaxValues() {
        return CHANNEL_MAX_VALUES;
    }

    public void channelDisabled(int channel) {
        amplitude[channel] = 0;
        controller.channelDisabled(channel);
    }

    public void updateBuffer(int cycles) {
        // The integer part drives the loop; sampleError makes up the fraction.
        final int CYCLES_PER_SAMPLE = (int)this.CYCLES_PER_SAMPLE;
        int pendingCycles = cycles - prevCycles;
        // Cycles already spent on the current sample count toward it, so only the remainder needs
        // to be pending.
        while(pendingCycles >= (CYCLES_PER_SAMPLE - subSampleCycles)) {
            int l = 0, r = 0;
            // Each time the accumulated fraction reaches a whole cycle, this sample takes one
            // cycle more, so the average rate matches the exact ratio; at 95.1 that is one extra
            // cycle about every ten samples. When the cycles given hold no extra cycle, a later
            // sample takes it.
            sampleError += this.CYCLES_PER_SAMPLE - CYCLES_PER_SAMPLE;
            if(sampleError >= 1 && pendingCycles > CYCLES_PER_SAMPLE - subSampleCycles) {
                subSampleCycles--;
                sampleError -= 1;
            }
            int targetCycles = Math.max(0, (CYCLES_PER_SAMPLE - subSampleCycles));
            controller.advanceChannels(targetCycles);
            pendingCycles -= targetCycles;
            for(int k = 0; k < 4; k++) {
                // An enabled channel takes the sum of its samples over the slice divided by the
                // integer cycle count; a disabled channel keeps its last value, which is zero
                // after channelDisabled.
                int amp = controller.isChannelEnabled(k) ? ((sample[k]+controller.getSamples(k))/CYCLES_PER_SAMPLE) : amplitude[k];
                sample[k] = 0;
                amplitude[k] = amp;
                boolean primaryEnable = controller.isTerminalEnabled(false, k);
                boolean secondaryEnable = controller.isTerminalEnabled(true, k);
                if(primaryEnable) {
                    // The listener hears every channel even when muted; muting only removes a
                    // channel from the mix.
                    amplitudeListener.amplitude(k, (15-amp*2)*controller.getTerminalVolume(false)/8);
                } else if(secondaryEnable) {
                    amplitudeListener.amplitude(k, (15-amp*2)*controller.getTerminalVolume(true)/8);
                } else {
                    amplitudeListener.amplitude(k, 0);
                }
                if(!channelMuted[k]) {
                    if(primaryEnable) {
                        // Level is 15 - 2*amp scaled by terminal volume in eighths: amp 0 at
                        // volume 7 gives 105/8 = 13. The primary terminal feeds left and the
                        // secondary feeds right.
                        l += (15-amp*2)*controller.getTerminalVolume(false)/8;
                    }
                    if(secondaryEnable) {
                        r += (15-amp*2)*controller.getTerminalVolume(true)/8;
                    }
                }
            }
            if(soundEnabled) {
                // Shifting by 8 scales the small mixed sum up into the 16-bit range.
                writeSample16bit(l << 8);
                writeSample16bit(r << 8);
            }
            subSampleCycles = 0;
        }
        // Leftover cycles are advanced now and stored as a partial sample, which a later call
        // completes.
        if(pendingCycles > 0) {
            controller.advanceChannels(pendingCycles);
            for(int k = 0; k < 4; k++) {
                sample[k] += controller.getSamples(k);
            }
            subSampleCycles += pendingCycles;
        }
        // Storing the absolute count lets the next call measure only the cycles added since this
        // one.
        prevCycles = cycles;
    }

    public void finishFrame() {
        play();
        prevCycles = 0;
    }
}
