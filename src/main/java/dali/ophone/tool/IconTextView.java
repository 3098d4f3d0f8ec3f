/*
 * A TextView that also carries one DVR's name, ip, port, user name and password as plain strings.
 * The view never reads these values itself; callers store them and read them back through the
 * accessors.
 */
package dali.ophone.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 带图标的列表项，保存一个DVR的信息
 */
public class IconTextView extends TextView {
	private String dvrName;
	private String ip;
	private String port;
	private String userName;
	private String password;

	/**
	 * This two-argument constructor is the one used when the view is inflated from a layout XML.
	 */
	public IconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getDvrName() {
		return dvrName;
	}

	public void setDvrName(String dvrName) {
		this.dvrName = dvrName;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
