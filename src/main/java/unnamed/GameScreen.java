package unnamed;

public class GameScreen {

    public static final int[][] emptyIntMatrix = new int[][] {};
    public static final int[] sizes = parseIntArray(6, "");
    public static final int[] columnMax = parseIntArray(0, "");
    private static final int[] digitWidths = new int[] {};
    public static final int[] angleTable = parseIntArray(0xa2, "");
    private static final int[] cycleValues = new int[] {};
    private static int loadCounter = 1536;
    public static GameScreen mainInstance;
    // Pairs of sound resource path and MIME type
    public static final String[] labels = new String[] { "/sq-theme-0.mid",
            "audio/midi", "/coin.mid", "audio/midi", "/deal.mid",
            "audio/midi", "/debit.mid", "audio/midi", "/gameend.mid",
            "audio/midi", "/match.mid", "audio/midi", "/reel1.mid",
            "audio/midi", "/reel2.mid", "audio/midi", "/reel3.mid",
            "audio/midi", "/reel4.mid", "audio/midi", "/reel5.mid",
            "audio/midi", "/shuffle.mid", "audio/midi", "/slingo.mid",
            "audio/midi" };

}
