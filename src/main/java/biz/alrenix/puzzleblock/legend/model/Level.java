/*
 * Builds a level's pieces from a flat array where entry 0 is the width, entry 1 the height, and
 * each later entry indexes a row of the controller's shape table, one piece per entry. A shape row
 * lists the piece's cells as offsets from its first cell at (0,0). Pieces get labels 1, 2, 3 and
 * so on in list order, so none uses the 0 that Board treats as empty. loadFromShorts, loadFromInts
 * and loadLevel decode alike and append to pieces without clearing it. fitsInBounds and
 * hasExactArea test the pieces at their current anchors against the level's size.
 */
package biz.alrenix.puzzleblock.legend.model;

import biz.alrenix.puzzleblock.legend.AppController;

import java.io.Serializable;
import java.util.ArrayList;

public class Level implements Serializable {
	public byte width;
	public byte height;
	public int index;
	public ArrayList<Piece> pieces;
	public boolean finished;
	public long count;
	public byte[] data;

	public Level(){
		pieces=new ArrayList<Piece>();
	}
	
	public void loadFromShorts(short[] d){
		width=(byte)d[0];
		height=(byte)d[1];
		int cnt=d.length-2;
		Piece p;
		int tmp[][]=AppController.instance.getShapeTable();
		byte colorIndex=1;
		for(int i=2; i<cnt+2; i++){
			p=new Piece();
			// Starting at the byte extremes lets the first cell set all four bounds.
			p.minX=127;
			p.minY=127;
			p.maxX=-128;
			p.maxY=-128;
			p.shape=new PieceShape(d[i]);
			pieces.add(p);
			p.anchorX=5;
			p.anchorY=5;
			p.label=tmp[d[i]][0];
			p.label=colorIndex;
			colorIndex++;
			// A row of length 7 gives 4 cells: (0,0), then x,y pairs read as (row[2],row[1]),
			// (row[4],row[3]) and (row[6],row[5]).
			int cellCount=((tmp[d[i]].length-1)/2)+1;
			for(int k=0; k<cellCount; k++){
				byte x,y;
				if(k>0){
					x=(byte)tmp[d[i]][k*2];
					y=(byte)tmp[d[i]][(k*2)-1];
				}else{
					x=0;
					y=0;
				}
				if(x<p.minX) p.minX=x;
				if(y<p.minY) p.minY=y;
				if(x>p.maxX) p.maxX=x;
				if(y>p.maxY) p.maxY=y;
				Coordinate c=new Coordinate(x,y);
				p.cells.add(c);
			}
		}
	}

	public void loadFromInts(int[] d){
		width=(byte)d[0];
		height=(byte)d[1];
		int cnt=d.length-2;
		Piece p;
		int tmp[][]=AppController.instance.getShapeTable();
		byte colorIndex=1;
		for(int i=2; i<cnt+2; i++){
			p=new Piece();
			p.minX=127;
			p.minY=127;
			p.maxX=-128;
			p.maxY=-128;
			p.shape=new PieceShape(d[i]);
			pieces.add(p);
			p.anchorX=5;
			p.anchorY=5;
			p.label=tmp[d[i]][0];
			p.label=colorIndex;
			colorIndex++;
			int cellCount=((tmp[d[i]].length-1)/2)+1;
			for(int k=0; k<cellCount; k++){
				byte x,y;
				if(k>0){
					x=(byte)tmp[d[i]][k*2];
					y=(byte)tmp[d[i]][(k*2)-1];
				}else{
					x=0;
					y=0;
				}
				if(x<p.minX) p.minX=x;
				if(y<p.minY) p.minY=y;
				if(x>p.maxX) p.maxX=x;
				if(y>p.maxY) p.maxY=y;
				Coordinate c=new Coordinate(x,y);
				p.cells.add(c);
			}
		}
	}
	
	public void loadLevel(int[][] levels, int index, int mode){
		this.index=index;
		int tmp[]=levels[index];
		switch(mode){
			case 0:
				AppController.instance.getShapeTable();
				width=(byte)tmp[0];
				height=(byte)tmp[1];
				break;
			case 1:
			case 3:
				width=(byte)tmp[0];
				height=(byte)tmp[1];
				break;
			case 4:
				width=(byte)tmp[0];
				height=(byte)tmp[1];
				break;
			default:
				this.width=(byte)tmp[0];
				this.height=(byte)tmp[1];
				break;
		}
		Piece p;
		int d[][]=AppController.instance.getShapeTable();
		this.width=(byte)tmp[0];
		this.height=(byte)tmp[1];
		int cnt=tmp.length-2;
		byte colorIndex=1;
		for(int i=2; i<cnt+2; i++){
			p=new Piece();
			p.minX=127;
			p.minY=127;
			p.maxX=-128;
			p.maxY=-128;
			pieces.add(p);
			p.shape=new PieceShape(tmp[i]);
			p.anchorX=5;
			p.anchorY=5;
			try{
				p.label=d[tmp[i]][0];
			}catch(NullPointerException e){
				// Rethrows a NullPointerException naming which array was null; if none was,
				// loading goes on.
				if(d==null) throw new NullPointerException("d=null");
				if(tmp==null) throw new NullPointerException("tmp=null");
				if(d[tmp[i]]==null) throw new NullPointerException("d[tmp[k]]=null k="+i+" tmp[k]="+tmp[i]);
			}
			p.label=colorIndex;
			colorIndex++;
			int cellCount=((d[tmp[i]].length-1)/2)+1;
			for(int k=0; k<cellCount; k++){
				byte x,y;
				if(k>0){
					x=(byte)d[tmp[i]][k*2];
					y=(byte)d[tmp[i]][(k*2)-1];
				}else{
					x=0;
					y=0;
				}
				if(x<p.minX) p.minX=x;
				if(y<p.minY) p.minY=y;
				if(x>p.maxX) p.maxX=x;
				if(y>p.maxY) p.maxY=y;
				Coordinate c=new Coordinate(x,y);
				p.cells.add(c);
			}
		}
	}
	
	/**
	 * Grows a bounding box over all placed cells piece by piece and gives up once its area passes
	 * width*height. It passes only when the box is exactly width wide and height high.
	 */
	public boolean fitsInBounds(){
		int area=width*height;
		int minX=Integer.MAX_VALUE;
		int maxX=Integer.MIN_VALUE;
		int minY=Integer.MAX_VALUE;
		int maxY=Integer.MIN_VALUE;
		for(Piece p:pieces){
			for(Coordinate c:p.cells){
				int x=c.col+p.col;
				int y=c.row+p.row;
				if(x<minX) minX=x;
				if(x>maxX) maxX=x;
				if(y<minY) minY=y;
				if(y>maxY) maxY=y;
			}
			if(((maxX-minX)+1)*((maxY-minY)+1)>area) return false;
		}
		if(maxX-minX+1!=width || maxY-minY+1!=height) return false;
		return true;
	}
	
	public boolean hasExactArea(){
		int area=width*height;
		int minX=Integer.MAX_VALUE;
		int maxX=Integer.MIN_VALUE;
		int minY=Integer.MAX_VALUE;
		int maxY=Integer.MIN_VALUE;
		for(Piece p:pieces){
			for(Coordinate c:p.cells){
				int x=c.col+p.col;
				int y=c.row+p.row;
				if(x<minX) minX=x;
				if(x>maxX) maxX=x;
				if(y<minY) minY=y;
				if(y>maxY) maxY=y;
			}
			if(((maxX-minX)+1)*((maxY-minY)+1)>area) return false;
		}
		// Unlike fitsInBounds, only the area must match, so a 2 by 3 box passes a 3 by 2 level.
		return (maxX-minX+1)*(maxY-minY+1)==area;
	}
}
