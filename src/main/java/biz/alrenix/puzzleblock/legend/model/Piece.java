/*
 * Holds one block: its cells as offsets from the anchor (col,row) on the board, the offsets'
 * bounding values, a label and a shape. buildOutline traces the cell borders once and caches them
 * in prevEdge and nextEdge.
 */
package biz.alrenix.puzzleblock.legend.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class Piece implements Serializable {
	public PieceShape shape;
	public byte row;
	public byte col;
	public byte anchorX;
	public byte anchorY;
	public byte minX;
	public byte minY;
	public byte maxX;
	public byte maxY;
	public int label;
	public HashMap<Coordinate,Coordinate> prevEdge=null;
	public HashMap<Coordinate,Coordinate> nextEdge=null;
	public ArrayList<Coordinate> cells;
	
	public Piece(){
		cells=new ArrayList<Coordinate>();
	}
	
	// Links the corners of the piece's outer edges, each corner to the next and previous one.
	public void buildOutline(){
		if(prevEdge!=null && nextEdge!=null) return;
		prevEdge=new HashMap<Coordinate,Coordinate>();
		nextEdge=new HashMap<Coordinate,Coordinate>();
		// Corners are lattice points in piece-local offsets, and the set drops duplicate cells.
		// Each open cell side becomes an edge running clockwise with y pointing down: top edges go
		// right, right edges go down, bottom edges go left and left edges go up.
		HashSet<Coordinate> seen=new HashSet<Coordinate>();
		for(Coordinate c:cells) seen.add(new Coordinate(c.col,c.row));
		for(Coordinate s:seen){
			if(!seen.contains(new Coordinate(s.col,s.row-1))){
				// Top
				Coordinate a=new Coordinate(s.col+1, s.row);
				Coordinate b=new Coordinate(s.col,s.row);
				nextEdge.put(b, a);
				prevEdge.put(a, b);
			}
			if(!seen.contains(new Coordinate(s.col+1,s.row))){
				// Right
				Coordinate a=new Coordinate(s.col+1, s.row);
				Coordinate b=new Coordinate(s.col+1,s.row+1);
				nextEdge.put(a, b);
				prevEdge.put(b, a);
			}
			if(!seen.contains(new Coordinate(s.col,s.row+1))){
				// Bottom
				Coordinate a=new Coordinate(s.col+1, s.row+1);
				Coordinate b=new Coordinate(s.col,s.row+1);
				nextEdge.put(a, b);
				prevEdge.put(b, a);
			}
			if(!seen.contains(new Coordinate(s.col-1,s.row))){
				// Left
				Coordinate a=new Coordinate(s.col, s.row+1);
				Coordinate b=new Coordinate(s.col,s.row);
				nextEdge.put(a, b);
				prevEdge.put(b, a);
			}
		}
	}
}
