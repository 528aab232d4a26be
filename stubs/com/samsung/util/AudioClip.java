// Stand-in for the Samsung phone's sound class, a device that MicroEmulator lacks. It plays
// nothing: it checks the clip data, keeps whether the clip plays or is paused, and prints one
// line a call, so that a run shows the sound.
package com.samsung.util;

public class AudioClip {
    private int type;
    private int length;
    private boolean playing;
    private boolean paused;

    public AudioClip(int type, byte[] data, int offset, int length) {
        if (data == null || length <= 0) {
            throw new IllegalArgumentException("AudioClip: no data");
        }
        if (offset < 0 || offset + length > data.length) {
            throw new IllegalArgumentException("AudioClip: range " + offset + "+" + length
                    + " outside " + data.length + " bytes");
        }
        this.type = type;
        this.length = length;
    }

    public void play(int loop, int volume) {
        this.playing = true;
        this.paused = false;
        this.report("play, loop " + loop + ", volume " + volume);
    }

    public void pause() {
        this.paused = this.playing;
        this.playing = false;
        this.report("pause");
    }

    public void resume() {
        this.playing = this.paused;
        this.paused = false;
        this.report("resume");
    }

    public void stop() {
        this.playing = false;
        this.paused = false;
        this.report("stop");
    }

    private void report(String call) {
        System.out.println("AudioClip: " + call + " (type " + this.type + ", " + this.length
                + " bytes): " + (this.playing ? "playing" : this.paused ? "paused" : "stopped"));
    }
}
