package expo.modules.audio;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int expo_audio_ic_next = 0x7f080146;
    public static int expo_audio_ic_pause = 0x7f080147;
    public static int expo_audio_ic_play = 0x7f080148;
    public static int expo_audio_ic_previous = 0x7f080149;
  }
}
