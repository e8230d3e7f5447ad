/*
 * Starts the stand-ins of the conference server and the Resonance server (see README) and takes
 * commands on standard input:
 *   exit <qrCode>            ends the conference: its clients are told to leave
 *   minapi <qrCode> <level>  raises the API level the conference needs
 *   stop-search <clientId>   ends a Resonance client's search
 *   quit
 */
package club.syrotor.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Servers {

	public static void main(String[] args) throws Exception {
		ConferenceServer conference = new ConferenceServer();
		ResonanceServer resonance = new ResonanceServer();
		conference.start();
		resonance.start();
		System.out.println("Conference server on ports " + ConferenceServer.HTTP_PORT + " and " + ConferenceServer.WS_PORT
				+ ", Resonance server on ports " + ResonanceServer.HTTP_PORT + " and " + ResonanceServer.WS_PORT);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
			String[] words = line.trim().split("\\s+");
			try {
				if (words[0].equals("exit") && words.length == 2) conference.end(words[1]);
				else if (words[0].equals("minapi") && words.length == 3) conference.raiseMinApi(words[1], Integer.parseInt(words[2]));
				else if (words[0].equals("stop-search") && words.length == 2) resonance.endSearch(words[1]);
				else if (!words[0].isEmpty()) System.out.println("commands: exit <qrCode> | minapi <qrCode> <level> | stop-search <clientId> | quit");
			} catch (RuntimeException e) {
				System.out.println("cannot do that: " + e);
			}
		}
		conference.stop();
		resonance.stop();
	}
}
