/**
 * A 2D vector whose components are fixed-point ints from FGFixed. Every operation changes this
 * instance in place.
 */
class FGVector 
{
	// Note that we're generally sticking to FGString as our words and parameters.
	// we're only in primative types for the fixed floating point we'll use.
	public int m_fixX;
	public int m_fixY;
		
	public FGVector()
	{
	}
	
	// Accessors
	public void set(FGVector source)
	{
		m_fixX = source.m_fixX;
		m_fixY = source.m_fixY;
	}
	
	public void setXY(int newX, int newY)
	{
		m_fixX = newX;
		m_fixY = newY;
	}
	
	// Infrastructure
	public boolean equals(FGVector source)
	{
		return (m_fixX==source.m_fixX && m_fixY == source.m_fixY);
	}

	// Basic stuff
	
	public void setRTheta(int length, int angle) // fixed-point length and angle
	{
	    // set us to an xy vector defined by angle and length
	    int c = FGFixed.cos(angle);
	    int s = FGFixed.sin(angle);

        m_fixX = FGFixed.multiply(length,c);
        m_fixY = FGFixed.multiply(length,s);
	}
	
	public int getLength()
	{
		// Components are squared and summed in fixed point before the square root. For (3,4) the
		// sum is 25, so the length is 5.
		return  FGFixed.sqrt(FGFixed.multiply(m_fixX,m_fixX) + FGFixed.multiply(m_fixY,m_fixY));	
	}
	
	public void addVector(FGVector source)
	{
		m_fixX += source.m_fixX;
		m_fixY += source.m_fixY;
	}

	public void subtractVector(FGVector source)
	{
		m_fixX -= source.m_fixX;
		m_fixY -= source.m_fixY;
	}
	
	public void scalarMultiply(int scalar)
	{
	    // A scalar below one, but not zero, is applied by dividing by its reciprocal. For example,
	    // scalar 0.5 gives denom 2, so each component is halved.
	    if (scalar<FGFixed.toFixed(1) && scalar!=0)
	    {
            int denom = FGFixed.divide(FGFixed.toFixed(1),scalar);
	        m_fixX = FGFixed.divide(m_fixX,denom);
	        m_fixY = FGFixed.divide(m_fixY,denom);
	    }
        else
        {
		    m_fixX = FGFixed.multiply(m_fixX,scalar);
		    m_fixY = FGFixed.multiply(m_fixY,scalar);
        }
	}
	
	public void scalarDivide(int scalar)
	{
	    // This mirrors scalarMultiply. A divisor below one becomes a multiply by its reciprocal,
	    // so dividing by 0.5 multiplies by 2.
	    if (scalar<FGFixed.toFixed(1))
	    {
            int denom = FGFixed.divide(FGFixed.toFixed(1),scalar);
	        m_fixX = FGFixed.multiply(m_fixX,denom);
	        m_fixY = FGFixed.multiply(m_fixY,denom);
	    }
        else
        {
		    m_fixX = FGFixed.divide(m_fixX,scalar);
		    m_fixY = FGFixed.divide(m_fixY,scalar);
        }
	}
	
	public void rotate(int angle)
	{
		// Both results go into temporaries first, because newY still needs the unrotated m_fixX.
		int newX = FGFixed.multiply(m_fixX,FGFixed.cos(angle)) - FGFixed.multiply(m_fixY,FGFixed.sin(angle));
		int newY = FGFixed.multiply(m_fixX,FGFixed.sin(angle)) + FGFixed.multiply(m_fixY,FGFixed.cos(angle));
		
		m_fixX=newX;
		m_fixY=newY;
	}

	// Higher level stuff

	/// note, destructive!
	public void normalize()
	{
		int len = getLength();
		scalarDivide(len);	
	}

	/// note, destructive!
	public void setLength(int toThis)
	{
		// The old length is read before any scaling, and the multiply runs before the divide. For
		// example, (3,4) set to length 10 becomes (30,40), then (6,8) after dividing by 5.
		int oldLen = getLength();
		scalarMultiply(toThis);
		scalarDivide(oldLen);
	}

	// Infrastructure
	public FGString toFGString()
	{
		return new FGString("(" + FGFixed.toFGString(m_fixX) + ", " + FGFixed.toFGString(m_fixY) + ")");
	}
}
