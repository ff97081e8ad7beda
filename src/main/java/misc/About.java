/*
 * An about screen that closes when the confirm button is pressed and shows the user ID and the app
 * version. The ID is the leading run of digits from the "id" value in the "TQJockey" preferences,
 * and the version name comes from the package manager.
 */
package misc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tq.jc.R;

public class About extends Activity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		try {
			Button bt = (Button) findViewById(R.id.confirm);
			bt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			SharedPreferences settings = About.this.getSharedPreferences("TQJockey", MODE_PRIVATE);
			String idstr = settings.getString("id", "");

			// Only leading digits are kept. For example, "12345abc" gives "ID:12345", while an
			// empty value or one starting with a non-digit gives just "ID:".
			StringBuffer idnumber = new StringBuffer("ID:");
			int i = 0;
			if (idstr != null) {
				while (i < idstr.length() && idstr.charAt(i) >= '0' && idstr.charAt(i) <= '9') {
					idnumber.append(idstr.charAt(i));
					i++;
				}
			}

			// 获取用户ID，并填入界面
			TextView idTxt = (TextView) findViewById(R.id.userid);
			idTxt.setText(idnumber.toString());

			// 获取版本号
			PackageManager packageManager = this.getPackageManager();
			// If any step in the try block throws, setup stops without a message and the views
			// after that step keep their layout text.
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			String ver = packInfo.versionName;
			TextView versionTxt = (TextView) findViewById(R.id.version);
			versionTxt.setText("TQPDA-Jockey " + ver);
		} catch (Exception e) {

		}
	}
}
