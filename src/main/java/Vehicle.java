/*
 * Places a vehicle on the sector-based track in GameData and derives its world position,
 * elevation, heading and slope angles. layoutAt sets everything from a sector index plus sideways
 * and forward offsets. updateHeading calls layoutAt and then lines up the angle with the sector's
 * heading. Heights are kept shifted left by 10, and trigonometric products from FixedMath are
 * shifted right by 10. The per-frame and drawing methods are empty here.
 */
import javax.microedition.lcdui.Graphics;

public class Vehicle
{

	//	Status

	public boolean visible						= true;
	boolean active						= true;

	public int posX;
	public int posY;
	public int elevation;

	public int prevElevation;
	public int screenX;

	public int screenY;
	public int viewDepth;

	public int bodyWidth;

	public int	mass							= 10;
	
	public int angle;

	public int laneOffset;		//	Where is the vehicle placed inisde current sector

	public int sectorIndex;
	public int nextSector;
	public int roadHeight;

	public int prevRoadHeight;
	
	public int targetAngle;
	public int previousAngle;

	//	Slope angles at both ends of the sector

	public int rotationBack;
	public int rotationFront;
         
	public void updateHeading( int sector, int lateral, int along )
	{
		sectorIndex = sector;
		nextSector = nextIndex( sectorIndex );

		layoutAt( sectorIndex, lateral, along );

		//	Compute angle

		targetAngle = GameData.headings[ sectorIndex ];
		previousAngle = angle;

		{
			// Here angle holds the previous sector's heading set by layoutAt; it is moved by 360
			// so it differs from the target by less than a half turn. For target 10 and angle 350,
			// the difference is -340, so angle becomes -10.
			if( targetAngle - previousAngle >= 180 ) previousAngle += 360; 
			else if( targetAngle - previousAngle <= -180 ) previousAngle -= 360;

			//	Update

			angle = previousAngle;
		}
	}

	public void updateFrame( int deltaMs )
	{
	}

	public void drawSelf( Graphics graphics )
	{
	}

	public void drawShadow( Graphics graphics ) {}

	//	Place the vehicle on/in start pos 
	//	and setup its runtime status

	public final void layoutAt( int sector, int lateral, int along )
	{
		int p1, p0;

		sectorIndex = sector;
		laneOffset = lateral;				//	How far the vehicle is sideways from the centre line of the road 

		elevation = GameData.trackHeights[ sectorIndex ] << 10;
        
        roadHeight = elevation;

		p0 = sectorIndex;
		p1 = p0 - 1;

		// Wraps to the last sector when sector is 0.
		p1 = p1 < 0 ? GameData.trackLength + p1 : p1; 
		p0 = nextIndex( sectorIndex );

		angle = ( GameData.headings[ p1 ] );

		//	Place vehicle inside sector

		p0 = GameData.trackPoints[ sectorIndex ][ 0 ] + ( ( lateral * FixedMath.cos( angle ) ) >> 10 ) + ( ( along * FixedMath.sin( angle ) ) >> 10 );
		p1 = GameData.trackPoints[ sectorIndex ][ 1 ] + ( ( lateral * FixedMath.sin( angle ) ) >> 10 ) - ( ( along * FixedMath.cos( angle ) ) >> 10 );

		posX = p0; 
		posY = p1;
		
		elevation = GameData.trackHeights[ sectorIndex ] << 10;

		//	Sector slopes

		p0 = sector;
		p1 = nextIndex( sector );

		// 90 for a level pair of sectors; otherwise it is the angle angleOfVector gives for the
		// height change over a run of 32.
		rotationFront = GameData.trackHeights[ p0 ] == GameData.trackHeights[ p1 ] ? 90 : FixedMath.angleOfVector( 0, GameData.trackHeights[ p1 ], 32, GameData.trackHeights[ p0 ] );

		p0 = sector - 1;
		p0 = p0 < 0 ? GameData.trackLength + p0 : p0;

		p1 = sector;

		rotationBack = GameData.trackHeights[ p0 ] == GameData.trackHeights[ p1 ] ? 90 : FixedMath.angleOfVector( 0, GameData.trackHeights[ p1 ], 32, GameData.trackHeights[ p0 ] );
	}

	public final int projectOntoHeading( int pointX, int pointY, int heading )
	{
		int dx = pointX - posX;
		int dy = posY - pointY;

		// Component of the vector from the vehicle to the point along the heading (sin, cos), with
		// dy taken as posY minus pointY; a positive result lies ahead.
		return ( ( dx * FixedMath.sin( heading ) ) + ( dy * FixedMath.cos( heading ) ) ) >> 10;
	}

	public static int nextIndex( int sector )
	{
		sector++;

		// Wraps past the end; with trackLength 100, sector 99 gives 0.
		return sector >= GameData.trackLength ? sector % GameData.trackLength : sector;
	}
	
}
