/**
 * List of polygons with their normals and centers, used for collision tests.
 */

public class PolygonSet {

	public int polygonCount;
	public Object vertices[];
	public Object normals[];
	public int centers[];
	public int  offsetX;
	public int  offsetY;
	public int  pivotX;
	public int  pivotY;
	public int  targetX;
	public int  targetY; 

	
	/** Creates an empty set. */
	public PolygonSet() {
	}
	
	/** Allocates room for the given amount of polygons. */
	public PolygonSet( int polygonCount_ ) {
		polygonCount = polygonCount_;

		vertices = new Object[polygonCount];
		normals = new Object[polygonCount];
		
		centers = new int[ polygonCount*2 ]; // x, y of each polygon's center.
	}
	
	/** Releases all polygon data. */
	public void clear() {
		for ( int i = 0; i < (polygonCount); ++i ) {
			vertices[i] = null;
			normals[i]  = null;
		}
		vertices = null;
		normals = null;
		centers = null;
		polygonCount = 0;
	}

	public void allocate( int p, int vertexCount ) {
		vertices[ p ] = new int[ vertexCount * 2 ];
		normals[ p ] = new int[ vertexCount * 2 ];
	}
	
	public void setVertex( int polygon, int vertex, int x, int y ) {		
		int[] a = (int[])vertices[ polygon ];
		a[ vertex * 2 + 0 ] = x;
		a[ vertex * 2 + 1 ] = y;
	}

	// ---------------------------------------------------------------------------
	/*
	 * Compute the normals of every polygon.
	 * Normals are stored in fixed-point format (value << 16).
	 * The normal is perpendicular to the edge, so x and y are exchanged
	 * and one of them is negated (-(vy1 - vy)).
	 */
	public void computeAllNormals() {
		for ( int i = 0; i<polygonCount; ++i ) {
			computeNormals(i);
		}
	}
	
	/** Reverses the vertex order (keeping the first vertex) when the orientation is negative. */
	public void makeCounterClockwise( int polygon ) {
		int[] vertices_ = (int[])vertices[ polygon ];

		int n = vertices_.length >> 1;

		if ( orientation( polygon ) < 0 ) {
			// Vertex 0 stays in place and vertices 1..n-1 swap pairwise; with n = 5 that swaps 1
			// with 4 and 2 with 3.
			for ( int i = 0; i < (n >> 1); ++i ) {
				final int x1 = vertices_[ (1+i)*2 + 0];
				final int y1 = vertices_[ (1+i)*2 + 1];
				final int x2 = vertices_[ (n-i-1)*2 + 0];
				final int y2 = vertices_[ (n-i-1)*2 + 1];
				
				vertices_[ (1+i)*2 + 0]     = x2;
				vertices_[ (1+i)*2 + 1]     = y2;
				vertices_[ (n-i-1)*2 + 0]   = x1;
				vertices_[ (n-i-1)*2 + 1]   = y1;
			}
		}
	}

	/** compute the normal to every polygon's edge */
	public void computeNormals( int polygon ) {
		int[] vertices_ = (int[])vertices[ polygon ];
		int[] normals_ = (int[])normals[ polygon ];
		
		int n = vertices_.length >> 1;
				
		// The winding is fixed before normals are taken, so every normal points the same way
		// relative to its edge.
		makeCounterClockwise( polygon );
		for ( int i = 0; i < n; ++i )  {
			final int vx = vertices_[ i*2 + 0 ];
			final int vy = vertices_[ i*2 + 1 ];
						
			int vx1, vy1;
						
			if ( (i+1) >= n ) {
				vx1 = vertices_[ 0 ];
				vy1 = vertices_[ 1 ];
			} else {
				vx1 = vertices_[ (i+1)*2 + 0 ];
				vy1 = vertices_[ (i+1)*2 + 1 ];
			}
			// edge normal
			final int nx = -( vy1 - vy );
			final int ny = ( vx1 - vx );
			
			// Despite the name this is the edge length, and a zero length edge (two equal
			// consecutive vertices) divides by zero here.
			final int invLen = GameUtil.sqrt( nx*nx + ny*ny );
			
			// So everything fits into the fixed-point format.
			normals_[ i*2 + 0 ] = (nx << 16) / invLen;
			normals_[ i*2 + 1 ] = (ny << 16) / invLen;
		}
	}
	// ---------------------------------------------------------------------------

	public int cross( int p_x, int p_y, int o_x, int o_y, int m_x, int m_y ) {
		return ( (o_x - p_x) * (m_y - p_y ) ) - ( (m_x - p_x) * (o_y - p_y) );
	}
	
	/*
	 * Orientation of a polygon: the cross product at its extreme vertex
	 * (lowest y) with the two adjacent vertices.
	 */
	public int orientation( int polygon_ ) {
		final int[] vertices_ = (int[]) vertices[ polygon_ ];
		
		final int n = vertices_.length >> 1;

		if ( n == 0 ) return 0;

		
		int count = 0;
		int lm_x = vertices_[ count*2 +0];
		int lm_y = vertices_[ count*2 +1];

		// Ties on y pick the larger x.
		for ( int i = 1; i < n; ++i ) {
						
			if ( vertices_[ i*2+1 ]  <= lm_y
				&& ((vertices_[ i*2+1 ] != lm_y) || ( vertices_[ i*2 +0] >= lm_x)) )
			{
				count = i;
				lm_x = vertices_[ count*2 +0 ];
				lm_y = vertices_[ count*2 +1 ];
			}
		}

		// When vertex 0 is the extreme, its neighbours are the last vertex and vertex 1.
		if ( count == 0 )
		    return cross( vertices_[ (n-1)*2 + 0], vertices_[ (n-1)*2 + 1], vertices_[ 0 ], vertices_[ 0 + 1], vertices_[ 2 ], vertices_[ 2 + 1] );
		else
			return cross( vertices_[ (count-1)*2 + 0], vertices_[ (count-1)*2 + 1], vertices_[ count*2 + 0], vertices_[ count*2 + 1], vertices_[ (count+1)%n*2 + 0], vertices_[ (count+1)%n*2 + 1] );
	}
	/*
	 * translate the vertices and recompute the polygon's center
	 */
	public void translate( int polygon_, int px, int py ) {
		int[] vertices_ = (int[])vertices[ polygon_ ];
		
		int n = vertices_.length >> 1;
	
		// translate
		if ( (px != 0) || (py != 0) ) {
			for ( int i = 0; i < n; ++i ) {
				vertices_[i*2+0] += px;
				vertices_[i*2+1] += py;
			}
		}
		
		int avgX = 0;
		int avgY = 0;
	
		for ( int i = 0; i < n; ++i ) {
			avgX += vertices_[i*2+0];
			avgY += vertices_[i*2+1];
		}
	
		// The center is the integer average of the vertices, truncated toward zero; a polygon with
		// no vertices divides by zero.
		int centerX = avgX/n;
		int centerY = avgY/n;
		
		centers[polygon_*2+0] = centerX;
		centers[polygon_*2+1] = centerY;
	}
	
	/** Loads four vertices and their normals of a polygon from an array, then moves it by (px, py). */
	public void load( int n, int[] vertexNormalArray, int offset, int px,int py ) {
		int[] vertices_ = (int[])vertices[ n ];
		int[] normals_ = (int[])normals[ n ];
		
		// The source holds four x,y vertices followed by four x,y normals, so normals begin eight
		// ints after the vertices.
		for( int i = 0; i < (0+8); i += 2 ) {
			vertices_[i+0] = vertexNormalArray[offset+i+0];
			vertices_[i+1] = vertexNormalArray[offset+i+1];
		
			normals_[i+0] = vertexNormalArray[offset+i+8];
			normals_[i+1] = vertexNormalArray[offset+i+9];
		}
		
		// Translating with (0, 0) still refreshes the stored center.
		translate( n, px, py );
	}
	
	/**
	 * The detection of collisions using the Separate Axis Theorem.
	 *
	 * (rx, ry) is the motion of polygon A; when a collision is found,
	 * offsetX and offsetY hold the minimum translation.
	 *
	 * @return boolean
	 */
																			 /** collision A against B */
	public boolean collides( int nA, int nB, int rx, int ry, PolygonSet item ) {

		/* normals of polygon A */
		int[] vertexNormals1 = (int[])normals[ nA ];
		/* normals of polygon B */
		int[] vertexNormals2 = (int[])item.normals[ nB ];

		// A,B are the polygon vertices given in the same
		// Direction, clockwise or counterclockwise.

		int[] aPoly = (int[])vertices[nA];
		int[] bPoly = (int[])item.vertices[nB];

		int aLen = vertexNormals1.length;		 
		int bLen = vertexNormals2.length;
		
		// This start value sits above any overlap that fits in an int coordinate range, so the
		// first axis always replaces it.
		int mtd_x=0, mtd_y=0, mtd_sqdist=0x40000000;
		int delta_cx=0, delta_cy=0;
		boolean flag_mtd = false;
		boolean can_mtd = true;
		boolean can_correction = true;
		
		int totNormals = aLen + bLen;
		for ( int i = 0; i < totNormals; i+=2 ) {
			// get x, y axis
			int axis_x, axis_y;

			if ( i < aLen ) {
				axis_x = vertexNormals1[ i ];
				axis_y = vertexNormals1[ i+1 ];
			} else {
				axis_x = vertexNormals2[ i-aLen ];
				axis_y = vertexNormals2[ i+1-aLen ];
			}

			int dot0_ = axis_x * aPoly[ 0 ] + axis_y * aPoly[1];
			int min0_ = dot0_,  max0_ = dot0_;
			for ( int j = 0; j < aPoly.length; j+=2 ) {
				int dot = aPoly[ j ] * axis_x + aPoly[ j+1 ] * axis_y;;
				if ( dot < min0_ ) {
					min0_ = dot;
				} else if ( dot > max0_ ) {
					max0_ = dot;
				}
			}
			int dot1_ = axis_x * bPoly[ 0 ] + axis_y * bPoly[ 1 ];
			int min1_ = dot1_, max1_ = dot1_;
			for (int j = 0; j < bPoly.length; j+=2 ) {
				int dot = bPoly[ j ] * axis_x + bPoly[ j+1 ] * axis_y;
				if ( dot < min1_ ) {
					min1_ = dot;
				} else if ( dot > max1_ ) {
					max1_ = dot;
				}
			}

			int min0 = min0_ >> 16;
			int max0 = max0_ >> 16;
			int min1 = min1_ >> 16;
			int max1 = max1_ >> 16;
			
			int offset = (min0 < min1) ? min1 - max0 : min0 - max1;
			if ( offset > 0 ) {
				can_correction = false;
			}
			
			/** applying the motion vector at the final point */
			int motionVec = axis_x * rx + axis_y * ry;
			// Only the end of A's interval facing the motion grows, so A is swept along the motion
			// rather than shifted; a motion of zero leaves the test the same as the static one.
			if ( motionVec < 0 ) {
				min0 += motionVec >> 16;
			} else {
				max0 += motionVec >> 16;
			}

			offset = (min0 < min1) ? min1 - max0 : min0 - max1;
			if ( offset > 0 ) {
				can_mtd = false;
			}
			
			// Both flags false means the axis separates A and B with and without motion, so no
			// remaining axis can change the result.
			if ( false == can_mtd && false == can_correction ) {
				// The 16.16 axis times integer coordinates gives a projection scaled by 65536, so
				// after this shift the interval ends are back in coordinate units.
				break;
			}
			
			offset = Math.abs(offset);
			if ( offset < mtd_sqdist ) {
				mtd_sqdist = offset;
				mtd_x = axis_x;
				mtd_y = axis_y;
			
				if ( false == flag_mtd ) {
					flag_mtd = true;
					// direction from the center of B to the center of A
					delta_cx = centers[nA*2+0] - item.centers[nB*2+0];
					delta_cy = centers[nA*2+1] - item.centers[nB*2+1];
				}
				if ( (mtd_x * delta_cx + mtd_y * delta_cy) < 0 ) {
					mtd_x = -mtd_x;
					mtd_y = -mtd_y;
				}
			}
		}

		if ( true == can_mtd ) {

			// The minimum overlap is in coordinate units and the axis is 16.16, so the shift
			// yields the push in coordinates; an overlap of zero gives no offset and counts as no
			// collision.
			offsetX = (mtd_x * mtd_sqdist) >> 16;
			offsetY = (mtd_y * mtd_sqdist) >> 16;

			/*
			 * a non-zero offset means there is a collision
			 */
			return ( offsetX != 0 ) || ( offsetY != 0 );
		} else
			return false;
	}
	
	/*
	 * Clips the segment from (pivotX, pivotY) to (targetX, targetY) against a polygon.
	 * Returns true when the segment enters the polygon; offsetX and offsetY
	 * then hold the entry point. The parameter t is in fixed point (256 = 1).
	 */
	public boolean raycast( int polygon ) {
		int tfirst = 0;
		int tlast = 256;
	
		final int[] vertexes = (int[]) vertices[polygon];
		
		final int len = vertexes.length >> 1;
				
		final int dx = targetX - pivotX;
		final int dy = targetY - pivotY;
		for ( int k = 0; k < len; ++k ) {
			final int vx1 = vertexes[ k * 2 + 0 ];
			final int vy1 = vertexes[ k * 2 + 1 ];

			final int vx2 = k+1 >= len ? vertexes[ 0 ]: vertexes[ ( k + 1 ) * 2 + 0 ];
			final int vy2 = k+1 >= len ? vertexes[ 1 ]: vertexes[ ( k + 1 ) * 2 + 1 ];

			final int ax = vx2 - vx1;
			final int ay = vy2 - vy1;

			final int tx = pivotX-vx1;
			final int ty = pivotY-vy1;

			int calc_d = ax*ty - ay*tx;
			// A zero denominator means the segment runs parallel to this edge; it then misses if
			// the pivot lies on the outer side, and the edge is ignored otherwise.
			int n = -(ax*dy - ay*dx);
			if ( Math.abs(n) <= 0 ) {
				if ( calc_d < 0 ) {
						return false;
				} else
					continue;
			}
			// t is scaled by 256, so 128 is the segment's midpoint; the shift can overflow for
			// large cross products.
			int t = (calc_d<< 8)/n;
			
			// A negative denominator marks an edge the segment enters through, which can only
			// raise the entry time; the others can only lower the exit time.
			if ( n < 0 ) {
				if ( t > tfirst ) {
					tfirst = t;
					if ( tfirst > tlast )
						return false;
				}
			} else {
				if ( t < tlast ) {
					tlast = t;
					if ( tlast < tfirst )
						return false;
				}
			}

		}
		
		// The entry point uses tfirst, so a pivot already inside reports the pivot itself.
		offsetX = pivotX + (( tfirst* dx ) >> 8);
		offsetY = pivotY + (( tfirst* dy ) >> 8);

		return true;
	}
	
	/*
	 * Winding-number point test over the polygons from 'polygon' up to 'last'
	 * (-1 for all), each one tested only if its bit is set in backup_flag.
	 * Returns the first polygon containing (px, py), or -1.
	 */
	public int findContaining( int polygon, int last, int px, int py, int backup_flag ) {
		int wn = 0;   // the winding number counter

		PolygonSet item = this;

		int size = item.polygonCount;

		int[] array = (int[]) item.vertices[polygon];

		final int len =  array.length;
				
		final int point_x=px, point_y=py;
		
		int nbrep;

		if ( last != -1 ) {
			nbrep = Math.min( last+1, size );
		} else {
			nbrep = size;
		}

		// This range check comes after the vertices of polygon were already read, so a bad index
		// fails before it.
		if ( polygon < 0 || polygon >= size ) return -1;
		
		for ( int t = polygon; t < nbrep; ++t ) {
						
			// Bit 0 of the flag belongs to the start polygon, so at most 32 polygons from the
			// start can be tested.
			int testAlgho = 1 << (t-polygon);

			if ( (backup_flag & testAlgho) == 0 ) continue;
				
			array = (int[]) item.vertices[t];

			final int arrayLen = array.length;
						
			for ( int k = 0; k < arrayLen; k += 2 ) {
				// edge from vT[i] to vT[i+1]
				final int vx1 = array[ k + 0 ];
				final int vy1 = array[ k + 1 ];

				int vx2, vy2;

				if ( k+2 >= arrayLen ) {
					vx2 = array[ 0 ];
					vy2 = array[ 1 ];
				} else {
					vx2 = array[ k + 2 + 0 ];
					vy2 = array[ k + 2 + 1 ];
				}

				if (vy1 <= point_y) {          // start y <= P.y
					if (vy2 > point_y)      // an upward crossing
						if (cross( vx1, vy1, vx2, vy2, point_x, point_y) > 0)    // P left of edge
							++wn;		       // have a valid up intersect
				} else {                       // start y > P.y (no test needed)
					if (vy2 <= point_y)     // a downward crossing
						if (cross( vx1, vy1, vx2, vy2, point_x, point_y) < 0)    // P right of edge
							--wn;		       // have a valid down intersect
				}
			}
			
			// Any non-zero winding means inside, so self-crossing shapes also count.
			if (wn != 0) {
				return t;
			}

			wn = 0;
		}

		return -1;
	}
}
