// One on-screen element (a scrolling list, a button ...). Plain data holder: GameScreen reads
// and writes the fields directly. Created only with `new Sprite()`.
class Sprite {
    int type;               // kind of element; 1 = scrolling list (carousel), takes left/right keys
    int id;                 // id looked up by indexOfSprite (the list sprite uses carouselId 0..5)
    int index;              // slot number in sprites[] (set when added; not the id)
    int x;                  // top-left x relative to the anchor edge (see anchor)
    int y;                  // top-left y relative to the anchor edge (see anchor)
    int baseX;              // x of the pivot point before x is turned into a top-left x
    int baseY;              // y of the pivot point before y is turned into a top-left y
    /**
     * In javax.microedition.lcdui.Graphics TOP is 16 and LEFT is 4, which gives 20.
     */
    int pivot;              // Graphics anchor of the box itself (20 = TOP | LEFT)
    int anchor;             // screen alignment bits: 4 left / 0x10 h-centre / else right; 1 top / 0x20 v-centre / else bottom
    int width;              // width in pixels (for a list: width of one entry)
    int height;             // height in pixels
    /**
     * This is null for every sprite until it is assigned.
     */
    String text;            // text content ("" for the list)
    int flags;              // bit 1: activating it (action 1) runs the action for its id
    boolean visible;        // drawn at all
    boolean enabled;        // takes actions other than 7
    boolean focusable;      // can take the focus (navigation candidates, default selection)
    boolean ready;          // set true when added; not read anywhere
    boolean playing;        // held: pressed (action 10) and not yet released (action 9)
    boolean fixed;          // stays fixed on screen: no scrolling, full-screen clip, not in scroll bounds, camera does not follow it
    boolean blocking;       // sets the free-space margins and is pushed outward by them
    /**
     * [2] keeps 10 fraction bits, so target 3 is stored as 3072.
     */
    int[] values = new int[14]; // list parameters: [0] entry count, [1] wraps, [2] target<<10, [3] duration ms, [4] start time,
                                // [5] start position, [8] last frame seen, [11] max snap step, [12] held, [13] snap threshold
    int[] eventTimes = new int[12]; // time of each action, indexed action - 1 (MIN_VALUE = never)
    int lastEvent;          // last action number received (-1 = none)
    int lastEventTime;      // time of the last action
    int frame;              // press animation frame, reset to 0 when pressed
    int frameTimer;         // press animation timer, reset to 0 when pressed
}
