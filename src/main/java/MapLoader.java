/*
 * Builds the per-sector draw lists in GameTables.frameSets from the rows of GameData.mapData.
 * buildLayers visits sectors in increasing order and calls collectLayer twice per sector, once for
 * unmirrored rows (column 2 non-negative) and once for mirrored rows, then joins both lists into
 * that sector's entry. The two end-position fields are shared state between these calls.
 * buildLayers resets them to -1, and each collectLayer call raises or resets the mark that filters
 * the next call on the same side, so the sector order matters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class MapLoader
{

	public static final int codesPrimary[] = {
		1073741824, 1073742540, 1073743807, 1073744452, 1073746249, 1073747353, 1073747970, 1073748661, 1073749323, 1073750036,
		1073750567, 1073750919, 1073751222, 1073751471, 1073752216, 1073752531, 1073752835, 1073753096, 1073753744, 1073754002,
		1073754288, 1073754839, 1073755494, 1073756024, 1073756735, 1073757457, 1073758365, 1073759038, 1073759909, 1073760592,
		1073760838, 1073761123, 1073761716, 1073762395, 1073763091, 1073763776, 1073764995, 1073766099, 1073766499, 1073767003,
		1073767969, 1073768526, 1073769570, 1073770748, 1073771307, 1073772024, 1073772777, 1073773312, 1073773611, 1073773915,
		1073774416, 1073774963, 1073775436, 1073777300, 1073778420, 1073779473, 1073780080, 1073781415, 1073782670, 1073783166,
		1073783547, 1073784119, 1073784839, 1073785286, 1073786185, 1073786850, 1073788337, 1073789309, 1073790279, 1073790648,
		1073791551, 1073792532, 1073794766, 1073796649, 1073798302, 1073799794, 1073802494, 1073803215, 1073803723, 1073804435,
		1073805309, 1073807528, 1073809689, 1073810428, 1073810906, 1073811861, 1073812830, 1073813759,
	};

	public static final int codesSecondary[] = {
		1073816521, 1073816830, 1073817344, 1073817438, 1073817532, 1073817626, 1073817720, 1073817815, 1073817910, 1073818004,
		1073818098, 1073818192, 1073818286, 1073818380, 1073818475, 1073818570, 1073818665, 1073818760, 1073818855, 1073819829,
		1073820843, 1073820949, 1073821055, 1073822626, 1073824181, 1073824937, 1073826052, 1073826664, 1073827857, 1073829080,
		1073830557, 1073831922, 1073833361, 1073834621, 1073835803, 1073836867, 1073838171, 1073838949, 1073839793, 1073840695,
		1073841630, 1073842822, 1073844190, 1073845353, 1073846477, 1073847516, 1073848538, 1073849201, 1073850284, 1073852515,
		1073853690, 1073854691, 1073855668, 1073856770, 1073858140, 1073859381, 1073860541, 1073863414, 1073866536, 1073867219,
		1073867847, 1073868362, 1073869013, 1073871621, 1073873788, 1073876007, 1073877955, 1073880541, 1073882990, 1073885224,
		1073887282, 1073889453, 1073892344, 1073894257, 1073896122, 1073897610, 1073898540, 1073900759,
	};

	public static final int codesTertiary[] = {
		1073902920, 1073903926, 1073904443, 1073904881, 1073905385, 1073905991, 1073907255, 1073907956, 1073908797,
	};

	public static int layerTiles[][];

	static
	{
		//	Font metrics are queried here but the results are not kept
		String labels[] = { "\u5efa\u7b51\u7f16\u53f7\uff1a", "\u5355\u4f4d\u7f16\u53f7\uff1a",
				"\u5efa\u7b51\u5bbd\u5ea6\uff1a", "\u5efa\u7b51\u9ad8\u5ea6\uff1a", "\u539f\u59cb\u5c3a\u5bf8" };
		Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ).getHeight();
		Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ).stringWidth( "\u5efa\u7b51\u7f16\u53f7\uff1a" );
	}

	public static void buildLayers()
	{
		// One entry per track sector; each entry holds the same row arrays as mapData, not copies.
		GameTables.frameSets = new short[ GameData.trackLength ][][];

		Vector order[] = new Vector[ 2 ];
		order[ 0 ] = new Vector();
		order[ 1 ] = new Vector();

		// -1 lets rows placed at sector 0 pass the "greater than last end" filter on the first
		// pass.
		lastUnmirroredEnd = -1;
		lastMirroredEnd = -1;

		for( int i = 0; i < GameTables.frameSets.length; i++ )
		{
			collectLayer( order[ 0 ], i, true,  GameData.mapData );
			collectLayer( order[ 1 ], i, false,  GameData.mapData );

			// Unmirrored rows come first and mirrored rows follow, offset by the unmirrored count.
			GameTables.frameSets[ i ] = new short[ order[ 0 ].size() + order[ 1 ].size() ][];

			for( int k = 0; k < 2; k++ )
			{
				for( int j = 0; j < order[ k ].size(); j++ )
					GameTables.frameSets[ i ][ j + ( k == 0 ? 0 : order[ 0 ].size() ) ] = (short[]) order[ k ].elementAt( j );
			}

			// The two lists are reused for every sector, so they must be emptied before the next
			// one.
			order[ 0 ].removeAllElements();
			order[ 1 ].removeAllElements();
		}
	}

	private static int lastUnmirroredEnd;
	private static int lastMirroredEnd;

	/**
	 * Row layout as used here: [0] > 0 marks a leading row whose span comes from
	 * GameData.spanLength([0], [1]), [0] == 0 marks a plain row, the sign of [2] picks the side,
	 * and [3] is the sector position.
	 */
	private static void collectLayer( Vector layer, int sector, boolean unmirrored, short references[][] )
	{
		int layerSpan = 0;

		// Only the first leading row on this side placed exactly at this sector is taken, because
		// of the break; it sits at index 0 and sets the span.
		for( int i = 0; i < references.length; i++ )
		{
			if( references[ i ].length == 0 )
				continue;

			if( ( unmirrored && references[ i ][ 2 ] < 0 ) || ( !unmirrored && references[ i ][ 2 ] >= 0 ) )
				continue;

			if( references[ i ][ 0 ] > 0 && references[ i ][ 3 ] == sector )
			{
				layer.addElement( references[ i ] );
				layerSpan = GameData.spanLength( references[ i ][ 0 ], references[ i ][ 1 ] );

				break;
			}
		}

		for( int i = 0; i < references.length; i++ )
		{
			if( references[ i ].length == 0 )
				continue;

			if( references[ i ][ 0 ] != 0 )
				continue;

			// Rows at or before the previous end mark on this side are skipped. For a lead at
			// sector 10 with span 4, the mark becomes 14, so the call for sector 11 rejects rows
			// at 11 to 14.
			boolean filterOk = ( unmirrored && references[ i ][ 2 ] >= 0 && references[ i ][ 3 ] > lastUnmirroredEnd ) || ( !unmirrored && references[ i ][ 2 ] < 0 && references[ i ][ 3 ] >  lastMirroredEnd );

			if( !filterOk )
				continue;

			// Accepts rows from this sector up to sector plus span; with no lead the span is 0 and
			// only rows exactly at this sector pass.
			if( references[ i ][ 3 ] >= sector && references[ i ][ 3 ] <= sector + layerSpan )
			{
				if( layerSpan == 0 )
				{
					layer.addElement( references[ i ] );

					continue;
				}

				//	Order long formations by distance

				int insertAt = layer.size();
				int distance = references[ i ][ 3 ];

				while( insertAt > 1 && distance > ( (short[]) layer.elementAt( insertAt - 1 ) )[ 3 ] ) insertAt--;

				layer.insertElementAt( references[ i ], insertAt );
			}
		}

		if( unmirrored )
			lastUnmirroredEnd = sector + layerSpan;			//	Update the last end position
		else
			lastMirroredEnd = sector + layerSpan;
	}
}
