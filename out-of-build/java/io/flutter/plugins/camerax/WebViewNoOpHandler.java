/*
 * Acts as a message callback and a w_2 implementation that does no work with its input. onMessage
 * picks a static field by kind and discards the value read, and e() is empty, so neither call
 * changes any state held here. kind is the only field, and both constructors set it.
 */
package io.flutter.plugins.camerax;

public final class WebViewNoOpHandler implements channels.MessageCallback, io.flutter.plugins.webviewflutter.w_2 {
    public final int kind;

    public WebViewNoOpHandler(int kind) {
        this.kind = kind;
    }

    // Each case only reads a static field; the message itself is ignored.
    @Override // channels.MessageCallback
    public void onMessage(Object obj) {
        switch (this.kind) {
            // Kinds 5 through 11 read i0_2.h.
            case 5: {
                int value = io.flutter.plugins.webviewflutter.i0_2.h;
                return;
            }
            case 6: {
                int value = io.flutter.plugins.webviewflutter.i0_2.h;
                return;
            }
            case 7: {
                int value = io.flutter.plugins.webviewflutter.i0_2.h;
                return;
            }
            case 8: {
                int value = io.flutter.plugins.webviewflutter.i0_2.h;
                return;
            }
            case 9: {
                int value = io.flutter.plugins.webviewflutter.i0_2.h;
                return;
            }
            case 10: {
                int value = io.flutter.plugins.webviewflutter.i0_2.h;
                return;
            }
            case 11: {
                int value = io.flutter.plugins.webviewflutter.i0_2.h;
                return;
            }
            case 12: {
                // Kinds 12 through 20 read j0_2.c.
                int value = io.flutter.plugins.webviewflutter.j0_2.c;
                return;
            }
            case 13: {
                int value = io.flutter.plugins.webviewflutter.j0_2.c;
                return;
            }
            case 14: {
                int value = io.flutter.plugins.webviewflutter.j0_2.c;
                return;
            }
            case 15: {
                int value = io.flutter.plugins.webviewflutter.j0_2.c;
                return;
            }
            case 16: {
                int value = io.flutter.plugins.webviewflutter.j0_2.c;
                return;
            }
            case 17: {
                int value = io.flutter.plugins.webviewflutter.j0_2.c;
                return;
            }
            case 18: {
                int value = io.flutter.plugins.webviewflutter.j0_2.c;
                return;
            }
            case 19: {
                int value = io.flutter.plugins.webviewflutter.j0_2.c;
                return;
            }
            case 20: {
                int value = io.flutter.plugins.webviewflutter.j0_2.c;
                return;
            }
            default: {
                // Any kind outside 5 to 20 reads n0_2.y.
                int value = io.flutter.plugins.webviewflutter.n0_2.y;
                return;
            }
        }
    }

    @Override // io.flutter.plugins.webviewflutter.w_2
    public void e() {
    }

    /**
     * The source argument is not stored. Only kind is kept, so this behaves like the one-argument
     * constructor.
     */
    public WebViewNoOpHandler(Object source, int kind) {
        this.kind = kind;
    }
}
