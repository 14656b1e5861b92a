/*
 * Prints the http.agent system property, or null when it is unset.
 */
package utilities;

public class Sandbox {
	public static void main(String[] args) {
		System.out.println(System.getProperty("http.agent"));
	}
}
