package app.net.tls;

// A keyboard layout named by its .klc file (keymaps/locales/<code>.klc)
public class KeyboardLayout {
    private final String code;

    public KeyboardLayout(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
