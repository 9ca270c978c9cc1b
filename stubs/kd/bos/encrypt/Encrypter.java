// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.encrypt;

public interface Encrypter {

    String decrypt(String data);
}
