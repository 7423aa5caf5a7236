import com.ibm.automation.framework.security.Cryptography;

/**
 * Example: encrypts and decrypts each text given on the command line with a new secret.
 */
public class Example {

	public static void main(String[] args) {
		Cryptography cryptography = new Cryptography();
		String secret = cryptography.generateSecret();
		System.out.println("secret: " + secret);
		for (String text : args) {
			String encrypted = cryptography.encryptText(text, secret);
			System.out.println("encrypted: " + encrypted);
			System.out.println("decrypted: " + cryptography.decryptText(encrypted, secret));
		}
	}
}
