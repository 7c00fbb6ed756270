/* Stand-in for the native library "game", the game's compiled engine and logic: empty, so that
 * System.loadLibrary("game") and System.load of a copy have a real library to load. */
