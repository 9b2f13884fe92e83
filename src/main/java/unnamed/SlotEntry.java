package unnamed;

/**
 * A screen arrangement that texts, items and options point at: the layout of the mission picture,
 * an optional animation, an optional lower button and the buttons of an option.
 */
final class SlotEntry {
    private Layout layout;
    private Sprite2 animation;
    private Sprite2 lowerButton;
    private SlotButton[] buttons;

    SlotEntry(Layout layout, Sprite2 animation, Sprite2 lowerButton, SlotButton[] buttons) {
        this.layout = layout;
        this.animation = animation;
        this.lowerButton = lowerButton;
        this.buttons = buttons;
    }

    public static Layout getLayout(SlotEntry slot) {
        return slot.layout;
    }

    public static Sprite2 getAnimation(SlotEntry slot) {
        return slot.animation;
    }

    public static Sprite2 getLowerButton(SlotEntry slot) {
        return slot.lowerButton;
    }

    /**
     * @return the slot's buttons, or null when it has none.
     */
    public static SlotButton[] getButtons(SlotEntry slot) {
        return slot.buttons;
    }

    public final void release() {
        layout = null;
        animation = null;
        lowerButton = null;
        buttons = null;
    }
}
