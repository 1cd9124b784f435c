/*
 * Hands out one shared Random, seeded with the current time only on the first getRand call.
 */
package util;

import java.util.Random;

public class Rand {
	static Random m_rand = new Random();
	static boolean isInit = false;
	public static Random getRand() {
		if (isInit == false) {
			m_rand.setSeed(System.currentTimeMillis());
			isInit = true;
		}
		return m_rand;
	}

}
