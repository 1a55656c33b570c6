package com.lornelor.appframework.util;

/**
 * Image Body Model
 */
public class ImageModel {
	
	/**
 	 *  Image extend name
 	 */
	private String m_strImageExtendName = null;

	/**
	 * Image width
	 */
	private int m_nImageWidth = 0;
	
	/**
	 * Image height
	 */
	private int m_nImageHeight = 0;
	
	/**
	 * Image color
	 */
	private String  m_strImageColor= null;
	
	/**
 	 * Image size
 	 */
	private String m_strImageSize = null;
	
	/**
 	 * Get image extend name
 	 * 
 	 * @return
 	 */
	public String getImageExtendName() {
		return m_strImageExtendName;
	}
	/**
	 * Set image extend name
	 * 
	 * @param strImageExtendName
	 */
	public void setImageExtendName(String strImageExtendName) {
		// ImageUtils.getImageModel sets this to GIF, JPG, BMP or PNG, or to null when the header
		// matches none of them.
		this.m_strImageExtendName = strImageExtendName;
	}
	/**
 	 * Get image width 
	 * 
	 * @return
	 */
	public int getImageWidth() {
		return m_nImageWidth;
	}
	
	/**
	 * Set image width
	 * 
	 * @param nImageWidth
	 */
	public void setImageWidth(int nImageWidth) {
		this.m_nImageWidth = nImageWidth;
	}
	
	/**
 	 * Get image height
 	 * 
 	 * @return
 	 */
	public int getImageHeight() {
		return m_nImageHeight;
	}
	
	/**
	 * Set image height
	 * 
	 * @param nImageHeight
	 */
	public void setImageHeight(int nImageHeight) {
		this.m_nImageHeight = nImageHeight;
	}
	/**
	 * Get image color
	 * 
	 * @return
	 */
	public String getImageColor() {
		return m_strImageColor;
	}
	
	/**
	 * Set image color
	 * 
	 * @param strImageColor
	 */
	public void setImageColor(String strImageColor) {
		this.m_strImageColor = strImageColor;
	}
	
	/**
 	 * Get image size
 	 * 
 	 * @return
 	 */
	public String getImageSize() {
		return m_strImageSize;
	}
	
	/**
 	 * Set image size
 	 * @param strImageSize
 	 */
	public void setImageSize(String strImageSize) {
		// Holds the byte count as decimal text, e.g. "20480" for a 20480-byte image, as set by
		// ImageUtils.getImageModel.
		m_strImageSize  = strImageSize;
	}
}
