/*
 * Holds the play grid for one level. Each piece sits at an anchor (col,row) and covers its cells'
 * offsets from that anchor, and grid and ids mirror those positions cell by cell, with 0 in ids
 * meaning an empty cell. The constructor rebuilds the grid from the pieces' stored anchors and
 * falls back to placePieces when they do not cover exactly width*height distinct cells. Moves go
 * through shiftPiece, which pushes chains of touching pieces one cell at a time. It keeps a step
 * only if every cell stays on the board and coverage holds, and it rebuilds the grid after each
 * kept step.
 */
package biz.alrenix.puzzleblock.legend.model;

import biz.alrenix.puzzleblock.legend.AppController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class Board implements Serializable{
	public Piece[][] grid;
	public int[][] ids;
	/**
	 * Static: every new Board overwrites them for all boards.
	 */
	public static int originX;
	public static int originY;
	public Level level;
	public ArrayList<Piece> pieces;
	public int cursor;
	public boolean dirty;
	private int pieceCount;
	public int cellCount;
	public byte[] order;
	
	public Board(Level level){
		// Centres the level on the controller's grid, e.g. 10 columns and a width of 6 give
		// originX 2.
		originX=(AppController.instance.columns-level.width)/2;
		originY=(AppController.instance.rows-level.height)/2;
		this.dirty=false;
		this.level=level;
		ids=new int[AppController.instance.rows][AppController.instance.columns];
		grid=new Piece[AppController.instance.rows][AppController.instance.columns];
		this.pieces=level.pieces;
		this.pieceCount=pieces.size();
		rebuildGrid();
		cellCount=level.width*level.height;
		order=new byte[pieceCount];
		shuffleOrder();
		// Each covered cell is keyed as x+columns*y, e.g. with 8 columns cell (3,2) gives 19, so
		// overlapping pieces count once and the set size is the number of distinct cells.
		HashSet<Integer> cnt=new HashSet<Integer>();
		for(int i=0; i<pieceCount; i++){
			Piece p=pieces.get(i);
			ArrayList<Coordinate> l=p.cells;
			int sz=l.size();
			for(int k=0; k<sz; k++){
				Coordinate c=l.get(k);
				int x=c.col+p.col;
				int y=c.row+p.row;
				cnt.add(x+(AppController.instance.columns*y));
			}
		}
		if(cnt.size()!=cellCount) placePieces();
		int sz=0;
		try{
			for(int y=0; y<AppController.instance.rows; y++) for(int x=0; x<AppController.instance.columns; x++){
				if(grid[y][x]!=null){
					sz++;
				}
			}
			if(sz!=cellCount) placePieces();
		}catch(Exception e){
			placePieces();
		}
	}
	
	/**
	 * Expects two bytes per piece, column then row, in list order, and ignores a state of any
	 * other length. The first piece that will not fit makes the whole board fall back to
	 * placePieces.
	 */
	public void applyState(byte[] state){
		if(state==null) return;
		if(state.length==pieces.size()*2){
			for(int y=0; y<AppController.instance.rows; y++) for(int x=0; x<AppController.instance.columns; x++){
				ids[y][x]=0;
				grid[y][x]=null;
			}
			for(int i=0; i<state.length/2; i++){
				Piece p=pieces.get(i);
				if(!tryPlace(p, state[i*2], state[(i*2)+1])){
					placePieces();
					return;
				}
			}
		}
	}
	
	private void shuffleOrder(){
		ArrayList<Byte> o=new ArrayList<Byte>();
		for(byte i=0; i<pieceCount; i++) o.add(i);
		Collections.shuffle(o);
		for(int i=0; i<pieceCount; i++) order[i]=o.get(i);
	}
	
	/**
	 * Clears the board, then gives each piece, in list order, the first free spot found by
	 * scanning rows from the bottom up and columns left to right. A piece that fits nowhere stays
	 * off the grid and keeps its old anchor.
	 */
	public void placePieces(){
		for(int y=0; y<AppController.instance.rows; y++) for(int x=0; x<AppController.instance.columns; x++){
			ids[y][x]=0;
			grid[y][x]=null;
		}
		for(int i=0; i<pieceCount; i++){
			Piece p=pieces.get(i);
			boolean placed=false;
			for(int y=AppController.instance.rows-1; y>=0 && !placed; y--){
				for(int x=0; x<AppController.instance.columns && !placed; x++){
					if(tryPlace(p,x,y)){
						placed=true;
						y=-1;
						x=1000;
					}
				}
			}
		}
	}
	
	/**
	 * Checks every cell for bounds and emptiness before writing any, so a failed try leaves grid,
	 * ids and the anchor unchanged.
	 */
	private boolean tryPlace(Piece p, int x, int y){
		List<Coordinate> l=p.cells;
		int sz=p.cells.size();
		for(int j=0; j<sz; j++){
			Coordinate c=l.get(j);
			if(c.col+x<0 || c.col+x>=AppController.instance.columns || c.row+y<0 || c.row+y>=AppController.instance.rows) return false;
			if(ids[c.row+y][c.col+x]!=0) return false;
		}
		for(int j=0; j<sz; j++){
			Coordinate c=l.get(j);
			ids[c.row+y][c.col+x]=p.label;
			grid[c.row+y][c.col+x]=p;
		}
		p.col=(byte)x;
		p.row=(byte)y;
		return true;		
	}
	
	/**
	 * Repaints from each piece's anchor, and where pieces overlap the later one in the list wins.
	 * A cell off the board falls back to placePieces.
	 */
	public void rebuildGrid(){
		dirty=false;
		try{
			for(int y=0; y<AppController.instance.rows; y++) for(int x=0; x<AppController.instance.columns; x++){
				ids[y][x]=0;
				grid[y][x]=null;
			}
			for(int i=0; i<pieceCount; i++){
				Piece p=pieces.get(i);
				List<Coordinate> l=p.cells;
				int sz=p.cells.size();
				for(int j=0; j<sz; j++){
					Coordinate c=l.get(j);
					ids[c.row+p.row][c.col+p.col]=p.label;
					grid[c.row+p.row][c.col+p.col]=p;
				}
			}
		}catch(ArrayIndexOutOfBoundsException e){
			placePieces();
		}
	}	
	
	/**
	 * A cursor at 0 reshuffles order first, and the cursor stops at pieces.size(), after which
	 * this returns false.
	 */
	public boolean advance(){
		if(cursor==0) shuffleOrder();
		if(cursor<pieces.size()){
			cursor++;
			markDirty();
			return true;
		}else{
			markDirty();
			return false;
		}
	}
	
	public void setCursor(int cursor){
		this.cursor=cursor;
		markDirty();
	}

	private void markDirty(){
		this.dirty=true;
	}
	
	public Piece pieceAt(int x, int y){
		if(x<0 || x>=AppController.instance.columns || y<0 || y>=AppController.instance.rows) return null;
		return grid[y][x];
	}

	/**
	 * Moves along x first, then along y, one unit step per cell, e.g. x=-3 tries three steps of
	 * -1. A blocked step does not stop the ones after it, and the result is true if any step
	 * moved.
	 */
	public boolean shiftPiece(Piece p, int x, int y) {
		boolean res=false;
		int dx=(int)Math.signum(x);
		x=Math.abs(x);
		for(int i=0; i<x; i++){
			res|=tryShift(p, dx, 0);
		}
		int dy=(int)Math.signum(y);
		y=Math.abs(y);
		for(int i=0; i<y; i++){
			res|=tryShift(p, 0, dy);
		}
		return res;
	}
	
	private boolean tryShift(Piece p, int x, int y){
		HashSet<Piece> group=collectGroup(p, x, y, new HashSet<Piece>());
		for(Piece pp:group){
			pp.col+=x;
			pp.row+=y;
		}
		HashSet<Integer> cnt=new HashSet<Integer>();
		for(int i=0; i<pieceCount; i++){
			Piece pp=pieces.get(i);
			ArrayList<Coordinate> l=pp.cells;
			int sz=l.size();
			for(int k=0; k<sz; k++){
				Coordinate c=l.get(k);
				int xx=c.col+pp.col;
				int yy=c.row+pp.row;
				if(xx<0 || xx>=AppController.instance.columns || yy<0 || yy>=AppController.instance.rows){
					revertShift(group, x, y);
					return false;
				}else{
					cnt.add(xx+(AppController.instance.columns*yy));
				}
			}
		}
		// Overlapping cells count once, so a step that stacks pieces can drop the count below the
		// level's area and is then undone.
		if(cnt.size()<cellCount){
			revertShift(group, x, y);
			return false;
		}else{
			// The next step finds its neighbours through grid, so it must show this step's places.
			rebuildGrid();
			return true;
		}
	}
	
	public boolean isFilled(){
		HashSet<Integer> cnt=new HashSet<Integer>();
		for(int i=0; i<pieceCount; i++){
			Piece pp=pieces.get(i);
			ArrayList<Coordinate> l=pp.cells;
			int sz=l.size();
			for(int k=0; k<sz; k++){
				Coordinate c=l.get(k);
				int xx=c.col+pp.col;
				int yy=c.row+pp.row;
				cnt.add(xx+(AppController.instance.columns*yy));
			}
		}
		return cnt.size()>=cellCount;
	}

	private void revertShift(HashSet<Piece> group, int x, int y) {
		for(Piece p:group){
			p.col-=x;
			p.row-=y;
		}
	}
	
	/**
	 * Finds neighbours through grid, which tryShift rebuilds after each step that moves.
	 */
	private HashSet<Piece> collectGroup(Piece p, int x, int y, HashSet<Piece> group){
		// Adding the piece before recursing stops it being visited twice, and sharing one set lets
		// whole chains of pieces join the group.
		group.add(p);
		for(Coordinate c:p.cells){
			Piece px=pieceAt(c.col + p.col + x, c.row + p.row + y);
			if(px!=null && px!=p && !group.contains(px)){
				group.addAll(collectGroup(px, x, y, group));
			}
		}
		return group;
	}
}
