/*
 * Callback registered through TQCaster.addICPListener that receives cp and its profile text.
 */
package data;

public interface ICPListener {
	public void onCompanyProfile(String cp, String profile);
}
