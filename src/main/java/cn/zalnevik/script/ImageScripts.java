/*
 * Stateless singleton whose only method returns a fixed call, showImage();, as script text for the
 * page.
 */
package cn.zalnevik.script;

//图像
public class ImageScripts {
	
	private static ImageScripts instance;
	
	private ImageScripts() {}
	
	public static ImageScripts getInstance() {
		if (instance == null) {
        	synchronized(ImageScripts.class) {
        		if (instance == null)
        			instance = new ImageScripts();
        	}
        }
        return instance;
    }
	
	public String showImage2() {
		return "showImage();";
	}
	
}
