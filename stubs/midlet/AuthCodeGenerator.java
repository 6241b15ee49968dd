/**
 * Stand-in for the carrier licensing SDK's AuthCodeGenerator, which can't be had here. It only
 * builds the key the licence request carries, from the application id and secret; it grants
 * nothing, and the licence server still decides.
 */
public class AuthCodeGenerator
{
	public static String getAppKey(String appId, String appSecret)
	{
		String both = appId + ":" + appSecret;
		int hash = 0;
		for (int i = 0; i < both.length(); i++)
		{
			hash = hash * 31 + both.charAt(i);
		}
		return Integer.toHexString(hash);
	}
}
