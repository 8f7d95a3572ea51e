import javax.microedition.lcdui.Graphics;

public class Vehicle
{

	//	Status

	public boolean visible						= true;
	boolean active						= true;

	public int posX;
	public int posY;
	public int elevation;

	public int speed;
	public int screenX;

	public int screenY;
	public int accelY;

	public int height;

	public int	scale							= 10;
	
	public int angle;

	public int startOffset;		//	Where is the vehicle placed inisde current sector

	public int sectorIndex;
	public int nextSector;
	public int elevationFixed;

	public int trailLength;
	
	public int targetAngle;
	public int previousAngle;

	//	Slope angles at both ends of the sector

	public int rotationBack;
	public int rotationFront;
         
	public void updateHeading( int sector, int distOffset, int sideOffset )
	{
		sectorIndex = sector;
		nextSector = nextIndex( sectorIndex );

		layoutAt( sectorIndex, distOffset, sideOffset );

		//	Compute angle

		targetAngle = GameData.headings[ sectorIndex ];
		previousAngle = angle;

		{
			if( targetAngle - previousAngle >= 180 ) previousAngle += 360; 
			else if( targetAngle - previousAngle <= -180 ) previousAngle -= 360;

			//	Update

			angle = previousAngle;
		}
	}

	public void onSectorChanged( int sectorIndex )
	{
	}

	public void drawSelf( Graphics pGraphics )
	{
	}

	public void drawShadow( Graphics graphic ) {}

	//	Place the vehicle on/in start pos 
	//	and setup its runtime status

	public final void layoutAt( int sector, int distOffset, int sideOffset )
	{
		int p1, p0;

		sectorIndex = sector;
		startOffset = distOffset;				//	How far the vehicle is from start of the sector 

		elevation = GameData.trackHeights[ sectorIndex ] << 10;
        
        elevationFixed = elevation;

		p0 = sectorIndex;
		p1 = p0 - 1;

		p1 = p1 < 0 ? GameData.trackLength + p1 : p1; 
		p0 = nextIndex( sectorIndex );

		angle = ( GameData.headings[ p1 ] );

		//	Place vehicle inside sector

		p0 = GameData.trackPoints[ sectorIndex ][ 0 ] + ( ( distOffset * FixedMath.cos( angle ) ) >> 10 ) + ( ( sideOffset * FixedMath.sin( angle ) ) >> 10 );
		p1 = GameData.trackPoints[ sectorIndex ][ 1 ] + ( ( distOffset * FixedMath.sin( angle ) ) >> 10 ) - ( ( sideOffset * FixedMath.cos( angle ) ) >> 10 );

		posX = p0; 
		posY = p1;
		
		elevation = GameData.trackHeights[ sectorIndex ] << 10;

		//	Sector slopes

		p0 = sector;
		p1 = nextIndex( sector );

		rotationFront = GameData.trackHeights[ p0 ] == GameData.trackHeights[ p1 ] ? 90 : FixedMath.angleOfVector( 0, GameData.trackHeights[ p1 ], 32, GameData.trackHeights[ p0 ] );

		p0 = sector - 1;
		p0 = p0 < 0 ? GameData.trackLength + p0 : p0;

		p1 = sector;

		rotationBack = GameData.trackHeights[ p0 ] == GameData.trackHeights[ p1 ] ? 90 : FixedMath.angleOfVector( 0, GameData.trackHeights[ p1 ], 32, GameData.trackHeights[ p0 ] );
	}

	public final int projectOntoHeading( int p_x, int p_y, int a )
	{
		int dx = p_x - posX;
		int dy = posY - p_y;

		return ( ( dx * FixedMath.sin( a ) ) + ( dy * FixedMath.cos( a ) ) ) >> 10;
	}

	public static int nextIndex( int p )
	{
		p++;

		return p >= GameData.trackLength ? p % GameData.trackLength : p;
	}
	
}
