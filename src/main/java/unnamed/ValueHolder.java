package unnamed;

/**
 * holds image pixels together with metadata (scale, label, timestamp, weight).
 */
class ValueHolder {
			
	
	/** image-pixels (as int-array) used for image based POIs */
	private int[] pixels;

	/** scale used for image based POIs */
	private Float scale;
	
	/** label */
	private String label;
	
	/** timestamp */
	private Long timestamp;
	
	/** weight */
	private Double weight;
	

	/**
	 * sets the weight
	 * @param weight
	 */
	public void setWeight(Double weight) {
		this.weight = weight;
	}

	/**
	 * sets the image-scale.
	 * @param scale
	 */
	public void setScale(Float scale) {
		this.scale = scale;
	}

	/**
	 * sets the timestamp.
	 * @param timestamp
	 */
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @param pixels the pixels to set
	 */
	public void setPixels(int[] pixels) {
		this.pixels = pixels;
	}


	/**
	 * @return the pixels
	 */
	public int[] getPixels() {
		return pixels;
	}


	/**
	 * @return the scale
	 */
	public Float getScale() {
		return scale;
	}


	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return the timestamp
	 */
	public Long getTimestamp() {
		return timestamp;
	}


	/**
	 * Returns null until a weight has been set; the same holds for the other boxed fields.
	 */
	public Double getWeight() {
		return this.weight;
	}


	/**
	 * returns a shallow copy of this instance
	 * @return
	 */
	public final ValueHolder copy() {
		// This is a shallow copy: the pixel array is shared with the original, so changing its
		// contents affects both instances.
		ValueHolder lValueHolder = new ValueHolder();
		lValueHolder.setScale	(this.scale);
		lValueHolder.setWeight	(this.weight);
		lValueHolder.setPixels	(this.pixels);
		lValueHolder.setLabel	(this.label);
		lValueHolder.setTimestamp(this.timestamp);
		
		return lValueHolder;
	}



}
