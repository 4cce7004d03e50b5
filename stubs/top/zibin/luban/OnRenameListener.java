// Stand-in for Luban's top.zibin.luban.OnRenameListener (Luban image compression library): names
// the compressed copy.
package top.zibin.luban;

public interface OnRenameListener {
	String rename(String filePath);
}
