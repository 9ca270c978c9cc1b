// Stand-in, not the real class: only what this project calls; a short id: 8 letters and digits drawn from a random UUID.
package kd.bos.dataentity.utils;

public class Uuid8 {

    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    public static String generateShortUuid() {
        String hex = java.util.UUID.randomUUID().toString().replace("-", "");
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            id.append(CHARS.charAt(Integer.parseInt(hex.substring(i * 4, i * 4 + 4), 16) % 62));
        }
        return id.toString();
    }
}
