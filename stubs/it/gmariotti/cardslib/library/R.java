/*
 * Stand-in for the card library (cardslib), which no registry here serves: the ids it looks up
 * in the app's resources, at the values the app's R gives them.
 */
package it.gmariotti.cardslib.library;

public final class R {
    public static final class id {
        public static final int card_header_inner_simple_title = 0x7f0e0002;
        public static final int list_card_undobar = 0x7f0e0043;
        public static final int list_card_undobar_message = 0x7f0e0044;
        public static final int list_card_undobar_button = 0x7f0e0045;
    }

    public static final class plurals {
        public static final int list_card_undo_items = 0x7f0a0007;
    }
}
