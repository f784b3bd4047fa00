package net.calsavo.caramelle.ar;

/**
 * Very simple vector mean filter
 *
 */
public class VectorMeanFilter
{

	private float mMeanFactor = 0;
	private float mDiffThreshold = 0;
	private float[] mLastVector = new float[3];
	/**
	 * The first sample seeds the state so the output does not ramp up from zero.
	 */
	private boolean init = true;

	
	/**
	 * @param meanFactor mean calculation factor (0.0f to 1.0f, where 1.0f means no filtering)
	 * @param diffThreshold threshold below which change in vector components is filtered out
	 */
	public VectorMeanFilter(float meanFactor, float diffThreshold) {
		this.mMeanFactor = meanFactor;
		this.mDiffThreshold = diffThreshold;
	}
	

	/**
	 * @param in input vector to be filtered
	 * @param out filter output vector
	 */
	public void filterThreshold(float[] in, float[] out)
	{
		// init
		if( init )
		{
			mLastVector[0] = in[0];
			mLastVector[1] = in[1];
			mLastVector[2] = in[2];
			init = false;
		}
		
		// filter
		float meanFactor = mMeanFactor;
		float diffThreshold = mDiffThreshold;
		float meanFactorInv = 1f - meanFactor;
		float[] lastVector = mLastVector;

		for (int i = 0; i < 3; i++)
		{
			float lastFilterComponent = lastVector[i];
			// Exponential moving average: with factor 0.1, last 10 and input 20 gives 11.
			float filterComponent = meanFactor * in[i] + meanFactorInv * lastVector[i];
			float difference = filterComponent - lastFilterComponent;

			// A component only moves when the mean changes by more than the threshold in either
			// direction; smaller changes keep the previous value so the output does not jitter.
			if (difference > 0)
			{
				if (difference > diffThreshold)
				{
					out[i] = filterComponent;
					lastVector[i] = filterComponent;
				}
				else {
					out[i] = lastFilterComponent;
				}
			}
			else
			{
				if (-difference > diffThreshold)
				{
					out[i] = filterComponent;
					lastVector[i] = filterComponent;
				}
				else {
					out[i] = lastFilterComponent;
				}
			}
		}
	}
}
