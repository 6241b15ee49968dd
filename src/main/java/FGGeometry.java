/**
 * Provides static 2D helpers on fixed-point FGVector coordinates, with all arithmetic done through
 * FGFixed. The three numerator and denominator helpers give the parameters at which lines AB and
 * CD cross; sameSide, ptInTriangle, getIntersectionPoint and both forceInBounds methods are built
 * on them. Other methods project a point onto a line, space objects evenly, and move positions by
 * a per-second velocity over an elapsed time in milliseconds.
 */
class FGGeometry
{
	private FGGeometry()
	{
	}

	/**
	 * A point lying on an edge counts as inside, because sameSide treats touching the line as the
	 * same side.
	 */
	public static boolean ptInTriangle(FGVector a, FGVector b, FGVector c, FGVector p)
	{
		if(sameSide(a, b, c, p) == false)
			return(false);
		if(sameSide(b, c, a, p) == false)
			return(false);
		if(sameSide(c, a, b, p) == false)
			return(false);
		return(true);
	}
	
	/**
	 * Takes the parameter along segment C to P at which it meets line AB; only a value strictly
	 * between 0 and 1 means the segment crosses AB, so C and P are on opposite sides. Parallel
	 * lines report the same side.
	 */
	public static boolean sameSide(FGVector inputA, FGVector inputB, FGVector inputC, FGVector inputP)
	{
		int fixU_B = getFixUNumeratorB(inputA, inputB, inputC, inputP);
		int fixU_Denominator = getFixUDenominator(inputA, inputB, inputC, inputP);
		
		if(fixU_Denominator == 0)
			return(true);
			
		int fixU = FGFixed.divide(fixU_B, fixU_Denominator);
		
		if(fixU <= 0)
			return(true);
		
		if(fixU >= FGFixed.toFixed(1))
			return(true);
		
		return(false);
	}
	
	/**
	 * Intersects the infinite lines, not segments: the point is A + u(B - A), and u is not limited
	 * to 0..1. When the lines are parallel it returns false and leaves outputPoint unchanged.
	 */
	public static boolean getIntersectionPoint(FGVector inputA, FGVector inputB, FGVector inputC, FGVector inputD, FGVector outputPoint)
	{
		int fixU_A = getFixUNumeratorA(inputA, inputB, inputC, inputD);
		int fixU_Denominator = getFixUDenominator(inputA, inputB, inputC, inputD);
		
		if(fixU_Denominator == 0)
			return(false);
		
		int fixU = FGFixed.divide(fixU_A, fixU_Denominator);
		
		outputPoint.m_fixX = inputA.m_fixX + FGFixed.multiply(fixU, inputB.m_fixX - inputA.m_fixX);
		outputPoint.m_fixY = inputA.m_fixY + FGFixed.multiply(fixU, inputB.m_fixY - inputA.m_fixY);
		
		return(true);
	}
	
	/**
	 * Returns false and copies sourcePoint when it lies on dummyVector's side of AB; otherwise
	 * moves it onto line AB along the line from triC, or by projection when that line is parallel
	 * to AB.
	 */
	public static boolean forceInBounds(FGVector triA, FGVector triB, FGVector triC, FGVector sourcePoint, FGVector dummyVector, FGVector outputPoint)
	{
		if(sameSide(triA, triB, dummyVector, sourcePoint))
		{
			outputPoint.set(sourcePoint);
			return(false);
		}
		
		if(getIntersectionPoint(triA, triB, triC, sourcePoint, outputPoint) == false)
		{
			projectToLine(triA, triB, sourcePoint, outputPoint);
			return(true);
		}
		
		return(true);
	}
	
	/**
	 * Unlike forceInBounds, the point is always projected straight onto AB, so it slides along the
	 * edge.
	 */
	public static boolean forceInBoundsSlide(FGVector triA, FGVector triB, FGVector triC, FGVector sourcePoint, FGVector dummyVector, FGVector outputPoint)
	{
		if(sameSide(triA, triB, dummyVector, sourcePoint))
		{
			outputPoint.set(sourcePoint);
			return(false);
		}
		
		projectToLine(triA, triB, sourcePoint, outputPoint);
		return(true);
	}

	/**
	 * Temporarily shifts b and projectPoint by -a and adds a back at the end; outputPoint must
	 * therefore be a different object from a, b and projectPoint.
	 */
	public static void projectToLine(FGVector a, FGVector b, FGVector projectPoint, FGVector outputPoint)
	{
		// Equal end points define no direction, so the answer is the point itself.
		if(a.equals(b))
		{
			outputPoint.set(a);
			return;
		}
		b.subtractVector(a);
		projectPoint.subtractVector(a);
		
		int length = b.getLength();
		
		int c = FGFixed.multiply(b.m_fixX, projectPoint.m_fixX) + FGFixed.multiply(b.m_fixY, projectPoint.m_fixY);
		
		// divide the dot product by the squared length
		c = FGFixed.divide(FGFixed.divide(c, length), length);
		
		outputPoint.m_fixX = FGFixed.multiply(b.m_fixX, c);
		outputPoint.m_fixY = FGFixed.multiply(b.m_fixY, c);
		
		b.addVector(a);
		projectPoint.addVector(a);
		outputPoint.addVector(a);
	}
	
	/**
	 * Zero objects returns 0 before the divisions below.
	 */
	public static int evenSpace(int totalSize, int index, int numObjects, int objectSize)
	{
		if(numObjects == 0)
			return(0);
		int fix_numObjects = FGFixed.toFixed(numObjects);
		int fix_objectSize = FGFixed.toFixed(objectSize);
	
		int emptySpace = totalSize - FGFixed.multiply(index, fix_numObjects);
		int thingSpace = FGFixed.multiply(fix_objectSize, index);
		
		emptySpace = FGFixed.divide(emptySpace, fix_numObjects + 256);
		thingSpace += FGFixed.multiply(emptySpace, fix_objectSize + 256);
			
		return(thingSpace);
	}
	
	/**
	 * The velocity is scaled by timeSlipMS over a divisor of toFixed(1000), so it acts as a rate
	 * per second.
	 */
	public static int applyPPSVel(int inputPos, int inputVel, int timeSlipMS)
	{		
		return(inputPos + FGFixed.divide(FGFixed.multiply(inputVel, timeSlipMS), FGFixed.toFixed(1000)));
	}

	public static void applyPPSVel(FGVector inputPos, FGVector inputVel, int timeSlipMS, FGVector out)
	{
		out.m_fixX = applyPPSVel(inputPos.m_fixX, inputVel.m_fixX, timeSlipMS);
		out.m_fixY = applyPPSVel(inputPos.m_fixY, inputVel.m_fixY, timeSlipMS);
	}
	
	/**
	 * inputVel is a speed whose sign is flipped to face the target; a step past the target returns
	 * the target, e.g. from 10 toward 12 with a step of 3 gives 12, not 13.
	 */
	public static int applyPPSVelToward(int inputPos, int inputVel, int inputTowards, int timeSlipMS)
	{
		if(inputTowards - inputPos < 0)
			inputVel = -inputVel;
		int newVal = applyPPSVel(inputPos, inputVel, timeSlipMS);
	
		boolean reachedTowards = false;
		
		if(inputPos < inputTowards && newVal > inputTowards)
			reachedTowards = true;
	
		if(inputPos > inputTowards && newVal < inputTowards)
			reachedTowards = true;
	
		if(reachedTowards)
			return(inputTowards);
	
		return(newVal);
	}
	
	public static void applyPPSVelToward(FGVector inputPos, int inputVel, FGVector inputTowards, int timeSlipMS, FGVector out)
	{
		int possibleStep = FGFixed.divide(FGFixed.multiply(inputVel, timeSlipMS), FGFixed.toFixed(1000));
		
		out.set(inputTowards);
		out.subtractVector(inputPos);
		
		int length = out.getLength();
		
		// If the target is nearer than one step, snap to it; otherwise scale the direction by step
		// / length, multiplying first.
		if(length < possibleStep)
		{
			out.set(inputTowards);
			return;
		}
		
		out.scalarMultiply(possibleStep);
		out.scalarDivide(length);
		
		out.addVector(inputPos);
	}
	
	public static int getFixDistance(FGVector a, FGVector b)
	{
		int deltaX = a.m_fixX - b.m_fixX;
		int deltaY = a.m_fixY - b.m_fixY;	
		
		return(FGFixed.sqrt(FGFixed.multiply(deltaX, deltaX) + FGFixed.multiply(deltaY, deltaY)));
	}
	
	/**
	 * Sum of the absolute axis differences, without a square root; never less than getFixDistance.
	 */
	public static int getFixPseudoDistance(FGVector a, FGVector b)
	{
		int deltaX = a.m_fixX - b.m_fixX;
		int deltaY = a.m_fixY - b.m_fixY;
		
		if(deltaX < 0)
			deltaX = -deltaX;
			
		if(deltaY < 0)
			deltaY = -deltaY;
		
		return(deltaX + deltaY);
	}
	
	/**
	 * Numerator of the parameter along AB (0 at A, 1 at B) where line AB meets line CD.
	 */
	public static int getFixUNumeratorA(FGVector inputA, FGVector inputB, FGVector inputC, FGVector inputD)
	{
		int val1 = FGFixed.multiply(inputD.m_fixX - inputC.m_fixX, inputA.m_fixY - inputC.m_fixY);
		int val2 = FGFixed.multiply(inputD.m_fixY - inputC.m_fixY, inputA.m_fixX - inputC.m_fixX);
		
		return(val1 - val2);
	}
	
	
	/**
	 * Numerator of the matching parameter along CD (0 at C, 1 at D).
	 */
	public static int getFixUNumeratorB(FGVector inputA, FGVector inputB, FGVector inputC, FGVector inputD)
	{
		int val1 = FGFixed.multiply(inputB.m_fixX - inputA.m_fixX, inputA.m_fixY - inputC.m_fixY);
		int val2 = FGFixed.multiply(inputB.m_fixY - inputA.m_fixY, inputA.m_fixX - inputC.m_fixX);
		
		return(val1 - val2);
	}
	
	
	/**
	 * Zero when the lines are parallel or coincident, a case each caller checks for before
	 * dividing.
	 */
	public static int getFixUDenominator(FGVector inputA, FGVector inputB, FGVector inputC, FGVector inputD)
	{
		int val1 = FGFixed.multiply(inputD.m_fixY - inputC.m_fixY, inputB.m_fixX - inputA.m_fixX);
		int val2 = FGFixed.multiply(inputD.m_fixX - inputC.m_fixX, inputB.m_fixY - inputA.m_fixY);
		
		return(val1 - val2);
	}
}
