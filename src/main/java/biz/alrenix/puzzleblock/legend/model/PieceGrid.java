/*
 * Keeps a board of pieces as two parallel row-by-column grids: one holds each cell's piece label,
 * the other the piece object, and 0 or null marks an empty cell. The constructor first stamps each
 * piece at its stored offsets through applyPositions. It falls back to the greedy placeAll when
 * the pieces' cells are not exactly spec.width times spec.height distinct cells, when the filled
 * cells differ from that count, or when any step throws. It also builds a shuffled index order.
 */
package biz.alrenix.puzzleblock.legend.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class PieceGrid implements Serializable
{
	public ArrayList<Piece> pieceList;
	public int [][] pieceIds;
	public Piece [][] pieces;
	public int cellCount;
	public byte [] order;
	public int width;
	public int height;
	/**
	 * Static, so every grid shares these and each new grid overwrites them; a width of 10 and a
	 * spec width of 6 give offsetX 2.
	 */
	public static int offsetX;
	public static int offsetY;
	private int count;
	public boolean dirty;
	public Level spec;
	
	public PieceGrid(Level spec, int width, int height)
	{
		this.width = width;
		this.height = height;
		offsetY = (height - spec.height) / 2;
		offsetX = (width - spec.width) / 2;
		dirty = false;
		this.spec = spec;
		pieceIds = new int[height][width];
		pieces = new Piece[height][width];
		pieceList = spec.pieces;
		count = pieceList.size();
		applyPositions();
		cellCount = spec.width * spec.height;
		
		order = new byte[count];
		shuffleOrder();
		
		// Collect the distinct cells covered by the pieces.
		HashSet<Integer> coordinates = new HashSet<Integer>();
		
		for(int i = 0; i < count; i++)
		{
			Piece p = pieceList.get(i);
			List<Coordinate> pieceCoords = p.cells;
			int pSize = pieceCoords.size();
			for(int j = 0; j < pSize; j++)
			{
				Coordinate pp = pieceCoords.get(j);
				// Each cell becomes the key row*width+col, so cells shared by two pieces collapse
				// into one; with width 8, row 2 col 3 gives 19.
				coordinates.add((pp.row + p.row)*width + (pp.col + p.col));
			}
		}
		
		if(coordinates.size() != cellCount)
		{
			placeAll();
		}
		
		try
		{
			int cnt = 0;
			for(int i = 0; i < height; i++)
			{
				for(int j = 0; j < width; j++)
				{
					if(pieces[i][j] != null)
					{
						cnt++;
					}
				}
			}
			if(cnt != cellCount)
			{
				placeAll();
			}
		}
		catch(Exception ex)
		{
			placeAll();
		}
	}
	/**
	 * Fills order with a random permutation of 0 to count-1; for example, count 3 may give 2,0,1.
	 */
	private void shuffleOrder()
	{
		List<Byte> tempList = new ArrayList<Byte>();
		for(int i = 0; i < count; i++, i = (byte)i)
		{
			tempList.add(new Byte((byte)i));
		}
		Collections.shuffle(tempList);
		for(int i = 0; i < count; i++)
		{
			order[i] = tempList.get(i);
		}
	}
	
	public void placeAll()
	{
		for(int i = 0; i < height; i++)
		{
			for(int j = 0; j < width; j++)
			{
				pieceIds[i][j] = 0;
				pieces[i][j] = null;
			}
		}
		for(int k = 0; k < count; k++)
		{
			Piece piece = pieceList.get(k);
			// Rows are scanned from the bottom up and columns left to right, so each piece lands
			// in the lowest, then leftmost, free spot; setting j and i ends both loops at the
			// first fit.
			for(int i = height -1; i >= 0; i--)
			{
				for(int j = 0; j < width; j++)
				{
					if(tryPlace(piece,j,i))
					{
						j = 1000;
						i = -1;			
					}
				}
			}
		}
	}
	
	/**
	 * Every cell is checked for bounds and label 0 before anything is written, so a failed attempt
	 * leaves the grids and the piece untouched.
	 */
	private boolean tryPlace(Piece piece, int col, int row)
	{
		List<Coordinate> myCoords = piece.cells;
		int size = piece.cells.size();
		//Check for collision.
		for(int j = 0; j < size; j++)
		{
			Coordinate c1 = myCoords.get(j);
			if((c1.col+col < 0) || c1.col+col >= width || c1.row+row < 0 || c1.row+row >= height)
			{
				return false;
			}
			if(pieceIds[c1.row+row][c1.col+col] != 0)
			{
				return false;
			}
		}
		for(int j = 0; j < size; j++)
		{
			Coordinate c1 = myCoords.get(j);
			pieceIds[c1.row+row][c1.col + col] = piece.label;
			pieces[c1.row+row][c1.col + col] = piece;
		}
		
		piece.col = (byte) col;
		piece.row = (byte) row;
		
		return true;
	}
	
	public void applyPositions()
	{
		dirty = false;
		
		try
		{
			for(int i = 0; i < height; i++)
			{
				for(int j = 0; j < width; j++)
				{
					pieceIds[i][j] = 0;
					pieces[i][j] = null;
				}
			}
			for(int k = 0; k < count; k++)
			{
				Piece p = pieceList.get(k);
				
				List<Coordinate> pieceCoords = p.cells;
				int pSize = pieceCoords.size();
				for(int j = 0; j < pSize; j++)
				{
					Coordinate pp = pieceCoords.get(j);
					// On shared cells a later piece overwrites an earlier one; an index outside
					// the grid throws and is caught below.
					pieceIds[pp.row + p.row][pp.col + p.col] = p.label;
					pieces[pp.row + p.row][pp.col + p.col] = p;
				}
				
			}
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
			//SOMETHING WENT WRONG! Recalculate everything.
			placeAll();
		}
	}
}
