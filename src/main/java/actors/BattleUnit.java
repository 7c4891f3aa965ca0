/*
 * A combat unit for a tile-based side-view map, keeping position, animation, timers and AI data in
 * the packed arrays stateVars and stateBytes, and its numbers in stats. setMode is the central
 * transition: it stores mode and facing, derives which sequence of frames to play from mode,
 * direction and kind, reloads the attack box, and queues hit feedback. update runs once per tick,
 * advancing animation, running a per-mode state machine (idle, walk, hit, die, attack, cooldown,
 * fall, path), applying gravity and counting down script timers. chooseAction and selectSkill pick
 * the next mode; strike, computeDamage and attack resolve hits through canCollideWith; kill,
 * dropLoot and checkEvent hand results to the world and its map scripts. spawnAt has to run before
 * update, since it loads frames, kind and the body box; update does nothing until loadStats has
 * filled stats.
 */
package actors;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.constants.Constants;
import app.game.Actor;
import app.game.GameCanvas;
import app.game.GameMenu;
import app.game.GameWorld;
import app.game.Main;
import app.game.PathFinder;
import app.util.Timers;

/**
 * update, attack, draw, kill, load and save are public and not final, and onTick and onChanged are
 * empty hooks, so subclasses can add behaviour around this shared logic.
 */
public class BattleUnit implements Constants
{
/** 死亡动画变体 */
	private byte deathVariant=0; 
/** 是否不参与更新 */
	public boolean inactive=false; 
/** 击中回馈特效序列当前帧 */
	byte hitEffectFrame=-1; 
/** 击中回馈特效序列总帧数 */
	byte hitEffectLength=0; 
/** 是否参与碰撞及锁敌 */
	private boolean marked=true; 
/** 状态变量 [0]x [1]y [2]计时 [3]动画计数 [4]覆盖计数 [5]动作 [6]序列号 [7]伤害 [8]暴击 [9]帧 */
	public short[] stateVars; 
/** 血量阈值在 stateBytes 中的索引 */
	public static int HP_THRESHOLD=16; 
/** 状态值 [0][1]块坐标 [2][3]初始块坐标 [4]等待 [7]脚本 [8]direct [9]状态 [10]refreshable [11]battleID [12]受击显示 [13]免疫 [14]targetTileX [15]targetTileY [16]血量阈值 [17]overlayFrame [18]statsIndex */
	public byte[] stateBytes; 
/** 角色属性 */
	public int[] stats=null; 
/** 实例拥有者 */
	public GameWorld world; 
/** 当前可见性 */
	private boolean onScreen; 
/** 基准序列集 */
	public short[][] frames; 
/** 序列信息 */
	public int frameMeta; 
/** 覆盖序列 */
	public short[] overlay; 
/** 覆盖序列间隔 */
	public int overlayMeta; 
/** 覆盖序列间隔倍数 */
	public byte overlaySpeed; 
/** 动画间隔倍数 */
	private byte delayScale; 
/** 攻击判定体 */
	public short x1, x2, y1, y2; 
/** 角色碰撞体 */
	public short bodyX1, bodyX2, bodyY1, bodyY2; 
/** 伤害数字序列 */
	private Vector damageNumbers=new Vector(); 
/** 移动路线上当前索引块 */
	public int pathIndex=0; 
/** 当前路线块上的移动步数 */
	public int pathStep=0; 
/** 上一次移动转向记录 */
	public int facing=0; 
/** 移动路线集 */
	public Vector path=new Vector(); 
/** 技能概率表 */
	private short[] skillChances; 
	public boolean visible=false; 
/** 穿过单向平台下落 */
	public boolean dropThrough=false; 
	int ticks=0; 
/** 受击类型 */
	private int hitCritical=1,hitKnockback=3,hitLaunch=5,hitSkillBase=6; 
/** 上一个状态 */
	int previousMode=0; 
	public boolean specialFlag=false; 
	boolean bFlag=false; 
	int pos=0,pos1=0,pos2=0; 
/** 当前受击类型 */
	int currentHit=0; 
/** 受击次数计数 */
	private int hitSteps=0; 
/** 最小下落速度 */
	int minFallSpeed=6; 
	public int armor=0; 
/** 角色高度 */
	public int height=44; 
/** 角色宽度 */
	public int width=22; 
	private boolean action=false; 
/** 角色类型 */
	public int kind=-1; 
/** 下落速度(16.16定点) */
	int fallSpeed=0; 
	int gz=0; 
	int plus=3*GameWorld.tileSize[1]; 
/** 方向映射 */
	private byte[] dirMap={3,0,2,1}; 
/** 是否已召唤 */
	boolean summoned=false; 
/** 特殊动作计数 */
	public static byte markImpact=0; 

	/**
	 * Non-positive sizes fall back to 10 shorts and 20 bytes; the highest indices read elsewhere
	 * are stateVars[9] and stateBytes[18].
	 */
	public BattleUnit(GameWorld owner, int varsSize, int bytesSize)
	{
		this.world=owner;
		if(varsSize<=0)varsSize=10;
		if(bytesSize<=0)bytesSize=20;
		this.stateVars=new short[varsSize];
		this.stateBytes=new byte[bytesSize];
		// A negative sequence index marks the unit as hidden: draw skips it, isInactive reports
		// true and update's countdown branch treats it as waiting.
		this.stateVars[5]=-1;
		this.delayScale=1;
		this.overlaySpeed=1;
	}

	/**
	 * The argument is not read; a unit counts as inactive when it has no sequence or is in the
	 * death mode 3.
	 */
	public boolean isInactive(boolean ignored)
	{ 
		if(this.stateVars[5]<0)return true; 
		else return this.stateBytes[9]==3;
	}

	/**
	 * Units that have frames but are hidden or dying never overlap; otherwise the unit's position
	 * is converted with screenToTile and a box one tile wide and one tile high is built around the
	 * result and tested against rect.
	 */
	public boolean overlaps(short[] rect)
	{ 
		int halfW=GameWorld.tileSize[0]/2;
		int halfH=GameWorld.tileSize[1]/2;
		if(this.frames!=null&&this.isInactive(false))
		{
			return false;
		}
		short[] center=this.world.screenToTile(this.stateVars[0],this.stateVars[1],null,false);
		return GameCanvas.intersects(rect,new short[]{(short)(center[0]-halfW),(short)(center[1]-halfH),(short)(center[0]+halfW),(short)(center[1]+halfH)});
	}

	/**
	 * A negative dir keeps the current facing, and kind 48 is forced to facing 0 and sequence 0.
	 */
	public void setMode(int dir, int mode)
	{ 
		if(this.frames!=null&&this.inactive)
		{
			return;
		}
		// Kind 40 uses four facings and any dir above 3 becomes a random one of four; the other
		// kinds use two facings and any dir above 1 becomes 0 or 1 at random.
		if(this.kind==40) 
		{
			if(dir>3)
			{
				dir=GameWorld.randomInt(4); 
			}
		}
		else if(dir>1)
		{
			dir=GameWorld.randomInt(2); 
		}
		if(dir<0)
		{ 
			dir=this.stateBytes[8];
		}

		this.previousMode=this.stateBytes[9];
		// Resetting the animation counter makes the first frame of the new mode wait a full delay
		// before update advances it.
		this.stateVars[3]=0; 
		this.stateBytes[8]=(byte)dir; 
		this.stateBytes[9]=(byte)mode;
		// A unit without frames has no sequence to choose, so it is marked hidden and the rest of
		// the setup is skipped.
		if(this.frames==null)
		{
			this.stateVars[5]=-1; 
			return;
		}

		this.stateVars[9]=0; 
		if(this.kind==48)
		{ 
			this.stateBytes[8]=0;
			this.stateVars[5]=0;
		}
		else
		{ 
			// Kind 40 has one sequence per pair of facings, so the index is dir/2 plus twice the
			// mode, with modes 8, 12 and 3 remapped; e.g. facing 3 in mode 1 gives 1+2 = 3.
			if(this.kind==40)
			{ 
				if(this.stateBytes[9]==8)
				{
					this.stateVars[5]=(short)(this.stateBytes[8]/2);
				}
				else if(this.stateBytes[9]==12)
				{ 
					this.stateVars[5]=(short)(this.stateBytes[8]/2+2); 
				}
				else if(this.stateBytes[9]==3)
				{ 
					if(this.deathVariant==0)
					{ 
						this.stateVars[5]=(short)(this.stateBytes[8]/2+6); 
					}
					else
					{ 
						this.stateVars[5]=(short)(this.stateBytes[8]/2+2*(this.deathVariant+4)); 
					}
				}
				else
				{ 
					this.stateVars[5]=(short)(this.stateBytes[8]/2+2*this.stateBytes[9]); 
				}
			}
			else if(this.stateBytes[9]!=8&&this.stateBytes[9]!=9)
			{ 
				// Death uses dir+6 by default; a skill kill sets deathVariant, and variant 2
				// facing 1 gives 1+2*6 = 13.
				if(this.stateBytes[9]==3)
				{ 
					if(this.deathVariant==0)
					{ 
						this.stateVars[5]=(short)(this.stateBytes[8]+6); 
					}
					else
					{ 
						this.stateVars[5]=(short)(this.stateBytes[8]+2*(this.deathVariant+4)); 
					}
				}
				else
				{ 
					this.stateVars[5]=(short)(this.stateBytes[8]+2*this.stateBytes[9]); 
				}
			}
			else
			{ 
				this.stateVars[5]=(short)this.stateBytes[8]; 
			}

			// The attack box belongs to a single frame, so it is reloaded for frame 0 of the newly
			// chosen sequence.
			this.loadBoundsFor(this.stateVars[5],this.stateVars[9]);
		}

		// Entering hit or death queues a floating number as {lifetime in frames, age, style 9
		// normal or 10 critical, damage}; update ages it and drops it when age reaches lifetime.
		if(this.stateBytes[9]==2||this.stateBytes[9]==3)
		{
			this.action=false;
			this.damageNumbers.addElement(new short[] { (short) GameCanvas.countFrames(this.stateVars[8]==0?this.world.canvas.hitNumber:this.world.canvas.critNumber), 0, (short) (this.stateVars[8]==0?9:10), this.stateVars[7] });
			// Health bar display time decremented per draw: 10 for a normal hit, 20 for a critical
			// one.
			this.stateBytes[12]=(byte)(10*(this.stateVars[8]==0?1:2));
		}
		
		// The hit mode starts the spark animation, or the critical flash when the critical flag is
		// set; draw steps it and clears it at the end. Other modes except falling mode 9 cancel
		// it.
		if(mode==2)
		{ 
			this.hitEffectFrame=0;
			this.hitEffectLength=(byte)GameCanvas.countFrames(this.stateVars[8]==0?this.world.canvas.hitSpark:this.world.canvas.critFlash); 
			return;
		}
		if(this.stateBytes[9]!=9)
		{
			this.hitEffectFrame=-1;
		}
	}

	/**
	 * Repeats a half-tile step in direction 3 until moveUnit returns a unit; attack calls it on a
	 * lethal hit before loot is dropped at the unit's tile.
	 */
	public final void relocate(){ while(this.world.moveUnit(this,GameWorld.tileSize[1]/2,3)==null){} }

	/**
	 * Both the current tile [0][1] and the home tile [2][3] are set, and tileToScreen writes the
	 * matching pixel position into stateVars[0] and [1].
	 */
	public final void spawnAt(int tileX, int tileY, int sequence, int scriptId, int battleId)
	{ 
		this.deathVariant=0; 
		this.stateBytes[0]=this.stateBytes[2]=(byte)tileX;
		this.stateBytes[1]=this.stateBytes[3]=(byte)tileY;
		this.onScreen=false;
		this.overlay=null;
		this.world.tileToScreen(this.stateBytes[2],this.stateBytes[3],this.stateVars);
		this.stateBytes[7]=(byte)scriptId; 
		// The unit stays hidden until a later setMode selects a sequence.
		this.stateVars[5]=-1; 
		this.stateBytes[11]=(byte)battleId;
		this.stateVars[6]=(short)sequence;
		// With sequence -1 the frames, kind and body box already held are kept.
		if(sequence!=-1) 
		{	
			this.frameMeta=this.world.canvas.spriteData[sequence]; 
			this.frames=this.world.canvas.spriteSequences[sequence]; 
			// frameMeta packs the base animation delay in its low 4 bits and the kind in bits 4 to
			// 9; e.g. 0x253 gives kind 37 and delay 3.
			this.kind=this.frameMeta>>4&63; 
			this.stateBytes[10]=2;
			this.loadBounds();
		} 
		if(this.kind==37)
		{
			markImpact=0;
		}
		// Clears the countdown that update fires as event 8 when it reaches zero.
		this.stateVars[2]=0; 
	}

	/**
	 * Like spawnAt's placement step it also overwrites the home tile, which reset later returns
	 * the unit to.
	 */
	public final void moveTo(int tileX, int tileY, boolean flag)
	{ 
		this.deathVariant=0; 
		this.stateBytes[0]=this.stateBytes[2]=(byte)tileX;
		this.stateBytes[1]=this.stateBytes[3]=(byte)tileY;
		this.world.tileToScreen(this.stateBytes[2],this.stateBytes[3],this.stateVars);
	}

  /** 读取属性 */
	public final void loadStats(int index)
	{ 
		// The row index is kept in stateBytes[18] so it is saved and loaded with the other state
		// bytes.
		if(index<0)
		{
			return;
		}
		this.stateBytes[18]=(byte)index;
		// The column count comes from row element 1 of the table; the first and last columns are
		// read separately below.
		int columns=((int[])Main.canvas.unitTable.elementAt(1)).length;
		this.stats=new int[17];

		// Numeric columns from 2 to columns-2 map to stats[column-2]; text columns are skipped and
		// leave zero.
		for(int column=2;column<columns-1;++column)
		{
			if(!GameCanvas.isTextColumn(Main.canvas.unitTable,column))
			{
				this.stats[column-2]=GameCanvas.readPackedValue(Main.canvas.unitTable,index,column,0,null,false);
			}
		}

		// When column 1 holds text longer than two characters, its first three characters are
		// parsed as single digits into stats[13], [14] and [15]; "123x" gives 1, 2 and 3.
		String[] text={""};
		GameCanvas.readPackedValue(Main.canvas.unitTable,index,1,0,text,false);
		if(text[0].length()>2)
		{
			for(int digit=0;digit<3;++digit)
			{
				this.stats[digit+13]=Integer.parseInt(text[0].substring(digit,digit+1));
			}
		}

		// stats[14] becomes a percentage for selectSkill (digit 2 gives 20), stats[16] keeps the
		// full health that the bar, healing and the threshold check scale against, and stats[8] is
		// doubled as the drop chance used by dropLoot.
		this.stats[14]*=10;
		this.stats[16]=this.stats[0];
		this.stats[8]<<=1;
		// For kind 40, stats[4] is the chase range in tiles that chooseAction tests.
		if(this.kind==40)this.stats[4]=4;

		String[] skills={""};
		GameCanvas.readPackedValue(Main.canvas.unitTable,index,columns-1,0,skills,false);
		// The last column holds "id|weight|id|weight…"; even slots keep skill ids and odd slots
		// receive running totals, so "0|30|3|50" becomes {0,30,3,80}.
		if(skills[0].length()>2)
		{ 
			String[] parts=GameCanvas.splitString(skills[0],'|');
			this.skillChances=new short[parts.length];
			short total=0;

			// 奇数位为累计概率
			for(int part=0;part<this.skillChances.length;++part)
			{
				if(part%2==1)
				{
					this.skillChances[part]=(short)(total+Integer.parseInt(parts[part]));
					total=this.skillChances[part];
				}
				else
				{
					this.skillChances[part]=(short)Integer.parseInt(parts[part]);
				}
			}
			return;
		}
		// No skill table means selectSkill falls back to a plain attack.
		this.skillChances=null;
	}

	public final int depth(){ return this.stateBytes[1];}

	/**
	 * Decides whether the unit touches the clip area and sets bit 4 of redrawFlags when that
	 * answer changes.
	 */
	public final boolean isInRange(short[] clip)
	{ 
		boolean shown=this.stateVars[5]>=0||this.frames==null;
		if(shown)
		{
			if(this.frames==null)
			{ 
				// Frameless units are shown when their tile lies inside the viewport's tile range
				// widened by one tile on each side.
				shown=this.stateBytes[0]>=this.world.viewport[2]-1&&this.stateBytes[0]<this.world.viewport[4]+1&&this.stateBytes[1]>=this.world.viewport[3]-1&&this.stateBytes[1]<this.world.viewport[5]+1;
			}
			else if(this.stateVars[5]==255)
			{ 
				short[] bounds=new short[] { 0, 0, 0, 0 };
				int sx=this.stateVars[0]+this.world.viewport[6];
				int sy=this.stateVars[1]+this.world.viewport[7];
				this.world.canvas.computeSpriteBounds(sx,sy,this.world.canvas.icons,9,bounds,0);
				shown=GameCanvas.intersects(clip,bounds);
			}
			else
			{ 
				short[] bounds=new short[] { 0, 0, 0, 0 };
				int sx=this.stateVars[0]+this.world.viewport[6];
				int sy=this.stateVars[1]+this.world.viewport[7];
				short[] sequence=this.frames[this.stateVars[5]];
				// The frame index is clamped because stateVars[9] can exceed the length of the
				// current sequence.
				int frameIndex=Math.min(this.stateVars[9],sequence.length-1);
				this.world.canvas.unionFrameBounds(sx,sy,sequence[frameIndex],bounds,-1);
				shown=GameCanvas.intersects(clip,bounds);
			}
		}

		if(this.onScreen!=shown)
		{ 
			this.world.redrawFlags|=4;
			this.onScreen=shown;
		}

		return shown;
	}

	public void draw(Graphics g, short[] clip)
	{ 
		if(this.stateVars[5]<0)
		{ 
			return;
		}
		if(this.frames!=null&&this.inactive)
		{ 
			return;
		}
		int sx;
		int sy;
		// Kind 63 is drawn at its raw tile coordinates shifted 35 pixels down, and only when world
		// state 0 equals 6 and showMinimap is on.
		if(this.kind==63)
		{ 
			if(this.world.stateValue(0,0,false)!=6||!GameCanvas.showMinimap)return;

			sx=this.stateBytes[0];
			sy=35+this.stateBytes[1];
		}
		else
		{ 
			// Other units use pixel position plus the viewport offset, minus the world's jitter so
			// they shake with the screen.
			sx=this.stateVars[0]+this.world.viewport[6]-this.world.jitterX;
			sy=this.stateVars[1]+this.world.viewport[7]-this.world.jitterY;
		}

		this.world.canvas.drawSprite(g,this.frames[this.stateVars[5]],sx,sy,Math.min(this.stateVars[9],this.frames[this.stateVars[5]].length-1),-1,clip,this.kind==0);
		// The first frame of sequence 0 supplies the top offset for the health bar and damage
		// numbers; a body box whose left and right edges are both non-zero replaces the horizontal
		// extent.
		short[] bounds={0,0,0,0};
		this.world.canvas.unionFrameBounds(0,0,this.frames[0][0],bounds,-1);
		if(this.bodyX1!=0&&this.bodyX2!=0)
		{ 
			bounds[0]=this.bodyX1;
			bounds[2]=this.bodyX2;
		}

		// A normal spark is drawn at the body centre and the critical flash at the screen centre;
		// the effect advances once per draw call, not per update.
		if(this.hitEffectFrame!=-1&&this.stateBytes[9]==2)
		{
			if(this.stateVars[8]==0)
			{
				this.world.canvas.drawAnimation(g,this.world.canvas.hitSpark,sx+(this.bodyX1+this.bodyX2)/2,sy+(this.bodyY1+this.bodyY2)/2,this.hitEffectFrame,-1);
			}
			else
			{
				this.world.canvas.drawAnimation(g,this.world.canvas.critFlash,GameCanvas.screenWidth/2,GameCanvas.screenHeight/2,this.hitEffectFrame,-1);
			}

			++this.hitEffectFrame;
			if(this.hitEffectFrame==this.hitEffectLength)
			{
				this.hitEffectFrame=-1;
			}
		}

		g.setColor(255,0,0);
		// The bar shows while stateBytes[12] is positive, counting down one per draw, for units
		// other than kind 0 when world state 0 is 6.
		if(this.world.stateValue(0,0,false)==6&&this.kind!=0&&this.stateBytes[12]>0)
		{
			--this.stateBytes[12];
			this.drawHealthBar(g,bounds);
			if(this.stateVars[8]!=0&&this.kind==46)
			{
				this.world.canvas.drawMarkupText(g,GameCanvas.getLine(GameCanvas.texts[16],23),sx-(this.world.canvas.measureWidth(GameCanvas.getLine(GameCanvas.texts[16],23),true)>>1),sy+bounds[1],Graphics.BOTTOM|Graphics.LEFT,16711680);
			}
		}

		if(this.world.stateValue(0,0,false)==6&&this.damageNumbers.size()>0)
		{
			// Every queued damage number is drawn, from the newest back to the oldest, at the
			// unit's top edge.
			for(int index=this.damageNumbers.size()-1;index>=0;--index)
			{
				short[] track=(short[])this.damageNumbers.elementAt(index);
				this.world.canvas.drawDamageNumber(g,sx,sy+bounds[1],track);
			}
		}

		// 滚动字幕及跳过
		if(this.kind==62)
		{
			// Credits run three lines per page; e.g. 60 frames with delay 2 and 10 lines gives
			// pageTicks 12, and the page is stateVars[3] divided by 36.
			int pageTicks=this.frames[this.stateVars[5]].length*this.getAnimDelay()/GameCanvas.creditLines.length;
			int page=this.stateVars[3]/(pageTicks*3);
			g.setClip(0,GameCanvas.screenHeight-(Main.canvas.lineHeight<<2),GameCanvas.screenWidth,GameCanvas.screenHeight-Main.canvas.lineHeight);

			for(int line=page*3;line<3+page*3&&line<GameCanvas.creditLines.length;++line)
			{
				Main.canvas.drawMarkupText(g,GameCanvas.creditLines[line],GameCanvas.screenWidth-Main.canvas.measureWidth(GameCanvas.creditLines[line],true)>>1,GameCanvas.screenHeight-(Main.canvas.lineHeight<<2)+(line-page*3)*Main.canvas.lineHeight,0,-1);
			}

			Main.canvas.drawMarkupText(g,"跳过",GameCanvas.screenWidth,GameCanvas.screenHeight-2,Graphics.BOTTOM|Graphics.RIGHT,-1);
			// Pressing key 20 skips the credits by emptying the newest pending event's unit list,
			// clearing its wait and advancing its script line, then clearing the key.
			if(this.world.canvas.isKeyPressed(20))
			{ 
				Actor event;
				(event=(Actor)this.world.pendingEvents.elementAt(this.world.pendingEvents.size()-1)).units.removeAllElements();
				event.waitMode=0;
				++event.line;
				this.world.canvas.clearInput(20,false);
			}
		}
	}

	/**
	 * Draws the overlay at its own frame stateBytes[17], clamped to the overlay's length.
	 */
	public void drawOverlay(Graphics g, short[] clip){ if(!this.inactive){ if(this.overlay!=null)this.world.canvas.drawSprite(g,this.overlay,this.stateVars[0]+this.world.viewport[6],this.stateVars[1]+this.world.viewport[7],Math.min(this.stateBytes[17],this.overlay.length-1),-1,clip,false); }}

	/**
	 * Called by update while the unit is idle or walking (mode below 2).
	 */
	public void onTick(boolean advanced, boolean follow) { } 

	/**
	 * Clears overlay and floating numbers and enters death mode 3 before any script runs.
	 */
	public void kill()
	{ 
		this.overlayMeta=0;
		this.overlay=null;
		this.damageNumbers.removeAllElements();
		this.stateBytes[9]=3;
		// When the unit is visible and its script id lies inside mapScripts, event type 2 runs at
		// once; if it stops before the script's last line it is queued and world state 14 is set.
		if(this.stateVars[5]>=0 && this.stateBytes[7]!=0 && this.stateBytes[7]<this.world.mapScripts.length)
		{ 
			this.stateVars[5]=-1;
			Actor event=new Actor(this.stateBytes[7],2,this.world.eventFlag(-1,this.stateBytes[7],0,false),this);
			this.world.runEvent(event);
			if(this.world.mapScripts[this.stateBytes[7]]!=null && event.line!=this.world.mapScripts[this.stateBytes[7]].length)
			{
				this.world.pendingEvents.addElement(event);
				this.world.stateValue(0,14,true);
			}
		}

		// All redraw bits are set and the unit is hidden whether or not a script ran.
		this.world.redrawFlags=7;
		this.stateBytes[9]=3;
		this.stateBytes[12]=0;
		this.stateVars[5]=-1;
	}

	/**
	 * Fields are read in exactly save's order; stateBytes is filled in place, so its length must
	 * match the saved one. Frames and kind are not stored here.
	 */
	public void load(DataInputStream in) throws IOException
	{
		this.stateVars=(short[])GameCanvas.readArray(in,0,2);
		in.read(this.stateBytes);
		this.stats=(int[])GameCanvas.readArray(in,0,1);
		this.overlay=(short[])GameCanvas.readArray(in,0,2);
		this.overlayMeta=in.readInt();
		this.skillChances=(short[])GameCanvas.readArray(in,0,2);
		this.inactive=in.readBoolean();
	}

	public void save(DataOutputStream out) throws IOException
	{
		GameCanvas.writeArray(out,this.stateVars,2);
		out.write(this.stateBytes);
		GameCanvas.writeArray(out,this.stats,1);
		GameCanvas.writeArray(out,this.overlay,2);
		out.writeInt(this.overlayMeta);
		GameCanvas.writeArray(out,this.skillChances,2);
		out.writeBoolean(this.inactive);
	}

	/**
	 * Fills dirs with 0..n-1, moves the direction toward the target to the front, then randomly
	 * reverses parts of the front group and of the rest. With the target to the left and four
	 * slots: [1,0,2,3], count 1, then slots 1 and 3 may swap, giving [1,3,2,0].
	 */
	public final void shuffleDirs(byte[] dirs, int targetX, int targetY) {
		for(byte index=0;index<dirs.length;++index)
		{
			dirs[index]=index;
		}

		int count=0;
		byte temp;
		if(targetX-this.stateVars[0]>0 && targetX-this.stateVars[0]>=Math.abs(targetY-this.stateVars[1]))
		{
			temp=dirs[0];
			dirs[0]=dirs[0];
			dirs[0]=temp;
			++count;
		}

		if(targetX-this.stateVars[0]<0 && targetX-this.stateVars[0]<=-Math.abs(targetY-this.stateVars[1]))
		{
			temp=dirs[count];
			dirs[count]=dirs[1];
			dirs[1]=temp;
			++count;
		}

		for(int index=0;index<count/2;++index)
		{
			if(GameWorld.randomInt(2)>0)
			{
				temp=dirs[index];
				dirs[index]=dirs[count-1-index];
				dirs[count-1-index]=temp;
			}
		}

		for(int index=0;index<(dirs.length-count)/2;++index)
		{
			if(GameWorld.randomInt(2)>0)
			{
				temp=dirs[index+count];
				dirs[index+count]=dirs[dirs.length-1-index];
				dirs[dirs.length-1-index]=temp;
			}
		}
	}

	/**
	 * Damage is clamped to between 1 and current health before the hit type is applied.
	 */
	public int attack(int damage, BattleUnit attacker, int hitType) { //damage:伤害值
		if(damage<=0)damage=1;
		if(damage>this.stats[0])damage=this.stats[0];
		if(damage>0){ this.currentHit=hitType; } else { this.currentHit=0; }
		if(this.currentHit==this.hitKnockback)this.hitSteps=0;
		else if(this.currentHit==this.hitLaunch)this.hitSteps=0;
		else if(this.currentHit==this.hitCritical&&this.stateVars[8]==0){
			this.stateVars[8]=1;
			this.world.shakeTime=10;
			damage<<=1;
		}
		
		// Kind 48 records and shows the damage but loses no health.
		if(this.kind!=48){
			this.stats[0]-=damage;
		}
		
		this.stateVars[7]=(short)damage;

		// Kind 46 heals a tenth of full health after a critical hit, capped at full; with 200 full
		// it regains 20.
		if(this.kind==46&&this.stateVars[8]==1){
			this.stats[0]+=(this.stats[16]*10)/100;
			if(this.stats[0]>this.stats[16])this.stats[0]=this.stats[16];
		}

		if(this.stats[0]<=0){
			// A skill hit type maps to a death variant: code 7 with base 6 gives variant 2.
			if(hitType>=this.hitSkillBase)this.deathVariant=(byte)(hitType-this.hitSkillBase+1);
			this.setMode(this.stateBytes[8],3);
			this.relocate();
			// Experience is (100 + modifier 2) percent of stats[11], doubled while buff timer 0
			// runs; modifier 20 and stats[11] of 50 give 60, or 120 with the buff.
			int experience=(100+this.world.player.modifiers[2])*this.stats[11]/100*(Player.buffTimers[0][0]!=0L?2:1);
			this.world.player.addStat(this.stats[12],10);
			this.world.player.addStat(experience,4);
			this.world.messageBox.pushLine(GameCanvas.getLine(GameCanvas.texts[19],0)+this.stats[12]);
			if(++GameMenu.killCount>=1000)GameMenu.unlockedFlags[4]=true; 
      /* 掉落物品 */
			if(this.stateBytes[9]==3)this.dropLoot();
		}else{
			// A survivor takes the facing (attacker facing + 1) mod 2, so an attacker facing 0
			// leaves it facing 1, then enters hit mode 2.
			this.stateBytes[8]=(byte)((attacker.stateBytes[8]+1)%2);
			this.setMode(this.stateBytes[8],2);
		}
		return damage; //返回伤害值
	}  

	/**
	 * Returns true when the walking player bumps a frameless unit or a unit with a type 4 trigger,
	 * or the result of an event 8 fired by a countdown.
	 */
	public boolean update(int tick, boolean follow)
	{
		if(this.frames==null)return false;
		if(this.frames!=null&&this.inactive)return false;
		int kind=this.kind;
		if(this.stats==null&&this.frames!=null)return false;
		boolean advanced=false;
		int looped=0;
		
		if(this.stateVars[5]>=0&&this.frames!=null)
		{
			// stateBytes[16] is a health percentage threshold: with 50 and 400 full health,
			// dropping to 150 (37%) raises health to 200, queues event 13 and ends the tick. At
			// exactly 50% it does not fire again until hit.
			if(this.stateBytes[HP_THRESHOLD]>0&&this.stateBytes[HP_THRESHOLD]>this.stats[0]*100/this.stats[16])
			{
				this.stats[0]=this.stateBytes[HP_THRESHOLD]*this.stats[16]/100;
				Actor event=new Actor(this.stateBytes[7],13,this.world.eventFlag(-1,this.stateBytes[7],0,false),this,true);
				this.world.pendingEvents.addElement(event);
				this.world.stateValue(0,14,true);
				return false;
			}

			int delay;
			// With delay 3 the counter goes 1, 2, 3 across updates and the frame steps on the
			// update that sees 3, so one frame per three updates; wrapping to frame 0 sets looped,
			// which ends several modes.
			if((delay=this.getAnimDelay())<2||this.stateVars[3]!=0&&this.stateVars[3]%delay==0)
			{
				if(this.kind==37&&this.stateBytes[9]==6&&this.stateVars[9]==0)++markImpact;
				this.stateVars[3]=0;
				int length=this.frames[this.stateVars[5]].length;
				if(this.stateVars[9]+1<length)++this.stateVars[9];
				else { this.stateVars[9]=0;looped=1; }
				this.loadBoundsFor(this.stateVars[5],this.stateVars[9]);
				this.world.redrawFlags|=5;
				advanced=true;
			}

			// The overlay keeps its own delay (low 4 bits of overlayMeta times overlaySpeed) and
			// counter stateVars[4], independent of the main sequence.
			int overlayDelay=(this.overlayMeta&15)*this.overlaySpeed;
			if(this.overlay!=null&&(overlayDelay<2||this.stateVars[4]%overlayDelay==0))
			{
				this.stateVars[4]=0;
				int length=this.overlay.length;
				if(this.stateBytes[17]+1<length)++this.stateBytes[17];
				else this.stateBytes[17]=0;
				this.world.redrawFlags|=5;
			}

			for(int index=this.damageNumbers.size()-1;index>=0;--index)
			{
				short[] track=(short[])this.damageNumbers.elementAt(index);
				++track[1];
				if(track[1]==track[0])this.damageNumbers.removeElementAt(index);
			}
		}

		switch(this.stateBytes[9])
		{
			case 0:
				// Idle waits out stateBytes[4] before choosing a new action.
				if(this.stateBytes[4]>0)
				{
					--this.stateBytes[4];
					break;
				}
				this.chooseAction(kind);
				break;
				
			case 1:
				if(this.frames!=null)
				{
					// Before walking a unit checks whether an attack toward the player would land;
					// kind 40 only attacks on 25 of 100 rolls and skips the step otherwise, while
					// other kinds except 48 and 49 always attack.
					if(this.kind!=48&&this.kind!=49&&this.canHitFrom(this.world.player,this.facingToward(this.world.player)))
					{ 
						if(this.kind==40&&(this.kind!=40||GameWorld.randomInt(100)>=25))
						{ 
							break;
						}
						this.selectSkill(this.facingToward(this.world.player));
						break;
					}

					int range=this.getSpeed();
					this.world.offsetPosition(this.stateVars[0],this.stateVars[1],range,this.stateBytes[8]);
					BattleUnit blocker=null;
					if(this.kind==40)blocker=this.world.moveUnit(this,range,this.dirMap[this.stateBytes[8]]);
					else
					{ 
						// Ledge check: if the tile below the next column ahead (right when facing
						// 0) is empty the unit turns around instead of walking off.
						if(this.world.isEmpty(this.stateBytes[0]+(this.stateBytes[8]==0?1:0),this.stateBytes[1]+1))
						{ 
							this.setMode((this.stateBytes[8]+1)%2,1);
							return false;
						}

						if(this.stateBytes[8]==0||this.stateBytes[8]==1)
						{ 
							blocker=this.world.moveUnit(this,range,this.stateBytes[8]);
						}
					}

					if(this.kind!=49&&blocker!=null&&blocker!=this)
					{ 
						// A walking player (kind 0) stops at frameless units and starts type 4
						// events of units that have them; other kinds respond to a blocker with a
						// skill in the first shuffled direction.
						if(kind==0)
						{ 
							if(blocker.frames==null)
							{ 
								return true;
							}

							if(blocker.canTrigger(4))
							{ 
								Actor event=new Actor(blocker.stateBytes[7],4,this.world.eventFlag(-1,blocker.stateBytes[7],0,false),blocker);
								this.world.pendingEvents.addElement(event);
								this.world.stateValue(0,14,true);
								return true;
							}
						}
						else
						{ 
							byte[] dirs={0,0,0,0};
							this.shuffleDirs(dirs,this.world.player.stateVars[0],this.world.player.stateVars[1]);
							this.selectSkill(dirs[0]);
						}

						if(blocker.frames==null)
						{ 
							blocker=null;
						}
					}

					// A remaining blocker with frames makes the unit turn back: kind 40 by two
					// facings, others by one.
					if(blocker!=null)
					{ 
						if(this.kind==40)this.setMode((this.stateBytes[8]+2)%4,1);
						else this.setMode((this.stateBytes[8]+1)%2,1);
						return false;
					}

					// Kind 40 reconsiders every walking tick; other non-player kinds after each
					// full walk cycle.
					if(this.kind==40)this.chooseAction(kind);
				}

				if(looped!=0&&kind!=0)this.chooseAction(kind);
				break;
		
			case 2:
				// Knockback moves one tile width a tick, for four ticks, toward (facing + 1) mod
				// 2; kind 48 does not move.
				if(this.currentHit==this.hitKnockback&&this.hitSteps<4)
				{
					++this.hitSteps;
					int dir=(this.stateBytes[8]+1)%2;
					byte step=GameWorld.tileSize[0];
					if(this.kind!=48)this.world.moveUnit(this,step,dir);
				}
				else if(this.currentHit==this.hitLaunch)
				{
					// Launch lifts the unit a tile height in direction 2 per tick for three ticks,
					// then sets falling mode 9 directly, keeping the hit sequence, with a starting
					// speed of 2<<16.
					if(this.hitSteps>2)
					{ 
						this.stateBytes[9]=9; 
						this.fallSpeed=2;
						this.fallSpeed<<=16;
						return false;
					}

					++this.hitSteps;
					this.world.moveUnit(this,GameWorld.tileSize[1],2);
				}

				if(looped!=0)this.chooseAction(kind);
				break;
			
			case 3: 
				if(looped!=0)this.kill();
				break;
			
			case 4: 
				// The attack is tested on every tick of the attack sequence; after it loops the
				// unit enters cooldown mode 8 waiting stats[5] ticks.
				this.strike(this==this.world.player,this.stats[1],-1);
				if(looped!=0){ this.setMode(this.stateBytes[8],8); this.stateBytes[4]=(byte)this.stats[5]; }
				break;
	
			case 5: 
				this.strike(this==this.world.player,this.stats[1],-1);
				if(looped!=0)this.chooseAction(kind);
				break;
	
			case 8: if(this.stateBytes[4]>0){ --this.stateBytes[4]; break; } this.setMode(this.stateBytes[8],0); break;
			
			case 9: 
				// Falling speed grows by half each tick within its bounds: from 2<<16 it jumps to
				// the 6-pixel floor, then 9, 13, and with 24-pixel tiles stops at 12 pixels per
				// tick.
				if(this.isOnGround()){this.setMode(this.stateBytes[8],0); break;}
				this.fallSpeed=this.fallSpeed*3/2;
				if(this.fallSpeed<this.minFallSpeed<<16)this.fallSpeed=this.minFallSpeed<<16;
				else if(this.fallSpeed>(GameWorld.tileSize[1]<<16)/2)this.fallSpeed=(GameWorld.tileSize[1]<<16)/2;
				this.world.moveUnit(this,this.fallSpeed>>16,3);
				break;
	
			case 12:
				// Kind 40 follows path, a list of tile nodes; stepping past the last node returns
				// it to idle.
				if(this.kind==40)
				{
					byte[] dirs={0,0,0,0};
					if(this.pathIndex==this.path.size())
					{
						this.setMode(this.stateBytes[8],0);
						break;
					}

					byte[] node=(byte[])this.path.elementAt(this.pathIndex);
					short[] target={(short)(node[0]*GameWorld.tileSize[0]),(short)(node[1]*GameWorld.tileSize[1])};
					this.world.tileToScreen(node[0],node[1],target);

					// 沿目标方向放大后求块差,决定方向优先级
					int farX=(target[0]-this.stateVars[0])*10+this.stateVars[0];
					int farY=(target[1]-this.stateVars[1])*10+this.stateVars[1];
					short[] farTile=this.world.screenToTile(farX,farY,null,true);
					int dx=farTile[0]-this.stateBytes[0];
					int dy=farTile[1]-this.stateBytes[1];
					if(Math.abs(dy)>Math.abs(dx))
					{
						if(dy>0){ dirs[0]=3; dirs[3]=2; } else { dirs[0]=2; dirs[3]=3; }
						if(dx>0){ dirs[1]=0; dirs[2]=1; } else { dirs[1]=1; dirs[2]=0; }
					}
					else
					{
						if(dx>0){ dirs[0]=0; dirs[3]=1; } else { dirs[0]=1; dirs[3]=0; }
						if(dy>0){ dirs[1]=3; dirs[2]=2; } else { dirs[1]=2; dirs[2]=3; }
					}

					// Facing changes only at the start of a node, and only when it differs from
					// the last node's facing.
					if(this.pathStep==0&&this.facing!=dirs[0])this.setMode(dirs[0],12);
					++this.pathStep;

					int delay;
					if((delay=this.getAnimDelay())<2||this.stateVars[3]%delay==0){ ++this.stateVars[9]; this.stateVars[9]%=this.frames[this.stateVars[5]].length; }
					++this.stateVars[3];
					
					switch(dirs[0])
					{
						// Moves 6 pixels per tick along the first-priority direction, clamped so
						// it does not pass the node's pixel position.
						case 0:
							if(this.stateVars[0]<target[0])
							{
								this.stateVars[0]+=6;
								if(this.stateVars[0]>target[0])this.stateVars[0]=target[0];
							}
							break;
							
						case 1: if(this.stateVars[0]>target[0]){ this.stateVars[0]-=6; if(this.stateVars[0]<target[0])this.stateVars[0]=target[0]; } break;

						case 2: if(this.stateVars[1]>target[1]){ this.stateVars[1]-=6; if(this.stateVars[1]<target[1])this.stateVars[1]=target[1]; } break;
					
						case 3: if(this.stateVars[1]<target[1]){ this.stateVars[1]+=6; if(this.stateVars[1]>target[1])this.stateVars[1]=target[1]; } break;

						default: break;
					}
			
					short[] tile=this.world.screenToTile(this.stateVars[0],this.stateVars[1],null,true);
					this.stateBytes[0]=(byte)tile[0];
					this.stateBytes[1]=(byte)tile[1];
					// The node is finished when reached or after four ticks on it, whichever comes
					// first.
					if(this.pathStep<4&&(this.stateVars[0]!=target[0]||this.stateVars[1]!=target[1]))
					{
						break;
					}

					this.facing=this.stateBytes[8];
					this.world.screenToTile(this.stateBytes[0]*GameWorld.tileSize[0],this.stateBytes[1]*GameWorld.tileSize[1],null,true);
					++this.pathIndex;
					this.pathStep=0;
					if(this.pathIndex==this.path.size())
					{
						this.stateVars[9]=0;
						this.setMode(this.stateBytes[8],0);
					}
					break;
				}
				// Other kinds in mode 12 walk toward the tile in stateBytes[14] and [15].
				this.moveAlongPath(null,false);
				break;

			default:
				break;
		}

		// Gravity for kinds other than 40: leaving the ground switches to mode 9 without changing
		// sequence unless the unit is being launched.
		if(this.frames!=null&&this.kind!=40)
		{
			if(!this.isOnGround())
			{
				if(this.stateBytes[9]!=9&&this.currentHit!=this.hitLaunch)
				{
					this.stateBytes[9]=9;
				}
			}
			else
			{
				this.fallSpeed=2;
				this.fallSpeed<<=16; 
			}
		}

		// Visible non-player units that reach the second-to-last map row or below are killed;
		// viewport[11] is the same row limit that setPosition checks.
		if(this.stateVars[5]>=0&&this.kind!=0&&this.stateBytes[1]>=this.world.viewport[11]-1) {this.kill(); return false;}
		if(this.stateBytes[9]<2)this.onTick(advanced,follow);
		++this.stateVars[3];
		++this.stateVars[4];
		// Hidden units count down stateVars[2] and fire event 8 at zero; visible scripted units
		// instead count down this map's mapStates entry for their script.
		if(this.stateVars[5]<0&&this.frames!=null) //倒计时
		{
			if(this.stateVars[2]>0)
			{
				--this.stateVars[2];
				if(this.stateVars[2]<=0)return this.checkEvent(8);
			}
		}
		else if(this.stateBytes[7]!=0&&GameWorld.mapStates[this.world.stateValue(2,0,false)][this.stateBytes[7]]>0)
		{
			--GameWorld.mapStates[this.world.stateValue(2,0,false)][this.stateBytes[7]];
			if(GameWorld.mapStates[this.world.stateValue(2,0,false)][this.stateBytes[7]]<=0)return this.checkEvent(8);
		}
		return false;
	}
  
  /** 释放技能 */
	private void selectSkill(int dir) {
		// One roll serves both the kind-specific checks and the stats[14] skill chance.
		int roll=GameWorld.randomInt(100);
		switch(this.kind){
			case 37:
				// Kind 37 summons once, when the player is within 24 pixels vertically and 48 to
				// 120 pixels away horizontally.
				if(!this.summoned&&Math.abs(this.stateVars[1]-this.world.player.stateVars[1])<24&&Math.abs(this.stateVars[0]-this.world.player.stateVars[0])>48&&Math.abs(this.stateVars[0]-this.world.player.stateVars[0])<120)
				{
					this.summoned=true;
					this.setMode(dir,5);
					this.summon(12,11,0,false);
					return;
				} break;
				
			case 43:
				// Kind 43 uses mode 5 on 40 of 100 rolls at 24 to 120 pixels horizontal range.
				if(Math.abs(this.stateVars[1]-this.world.player.stateVars[1])<24&&Math.abs(this.stateVars[0]-this.world.player.stateVars[0])>24&&Math.abs(this.stateVars[0]-this.world.player.stateVars[0])<120&&roll<40)
				{
					this.setMode(dir,5);
					return;
				} break;

			default: break;
		}

		if(this.skillChances!=null&&roll<this.stats[14])
		{ 
			short skill=0;
			int pick=GameWorld.randomInt(100);
			// Walks the running totals built by loadStats; with {0,30,3,80} a pick of 45 selects
			// skill 3, and a pick of 80 or more keeps skill 0.
			for(int index=0;index<this.skillChances.length;index+=2)
			{
				if(pick<this.skillChances[index+1])
				{
					skill=this.skillChances[index];
					break;
				}
			}

			this.setMode(dir,4);
			// The skill's minion is summoned with type enemyStats[skill][3]; skills 0, 3 and 5
			// carry twice this unit's stats[1] as damage.
			BattleUnit minion=this.summon(Player.enemyStats[skill][3],skill,0,false);
			switch(skill)
			{
				case 0: 
					((Enemy)minion).stateVars[7]=(short)(this.stats[1]<<1);
					return;
				case 2:
				case 4:
					return;
				case 3: 
					((Enemy)minion).stateVars[7]=(short)(this.stats[1]<<1);
					((Enemy)minion).setMode(this.stateBytes[8],0);
					return;
				case 5: 
					((Enemy)minion).stateVars[7]=(short)(this.stats[1]<<1);
					((Enemy)minion).duration=Player.enemyStats[skill][5]*1000;
					return;
				// Skills without a case are hidden at once, leaving only the attack mode.
				default: ((Enemy)minion).stateVars[5]=-1; this.setMode(dir,4); return;
			}
		} 
		this.setMode(dir,4);
	}

	/**
	 * Returns 0 when the target is strictly to the right, otherwise 1.
	 */
	private int facingToward(BattleUnit target) { //计算朝向
		if(target==null)
		{
			return this.stateBytes[8]; 
		}
		return target.stateVars[0]>this.stateVars[0]?0:1;
	}

	/**
	 * Temporarily switches to the facing's attack sequence (dir+8, the mode 4 sequence of a
	 * two-facing unit) and tests every frame's attack box against the player, then restores
	 * facing, sequence, frame and box.
	 */
	private boolean canHitFrom(BattleUnit target, int dir) { //计算能否攻击
		short savedAction=this.stateVars[5];
		short savedFrame=this.stateVars[9];
		byte savedDir=this.stateBytes[8];
		this.stateBytes[8]=(byte)dir;
		this.stateVars[5]=(byte)(dir+8);
		this.stateVars[9]=0;
		boolean hit=false;
		
		// A target with immunity stateBytes[13] above zero cannot be hit.
		if(target.stateBytes[13]>0)
		{
			this.stateVars[5]=savedAction;
			this.stateVars[9]=savedFrame;
			this.stateBytes[8]=savedDir;
			return false;
		}

		switch(this.kind)
		{
			// Kinds 37 and 43 qualify by distance alone, without testing any frame.
			case 37: if(!this.summoned&&Math.abs(this.stateVars[1]-target.stateVars[1])<48&&Math.abs(this.stateVars[0]-this.world.player.stateVars[0])>48&&Math.abs(this.stateVars[0]-this.world.player.stateVars[0])<120)return true; break;
			case 43:
				if(Math.abs(this.stateVars[1]-target.stateVars[1])<48&&Math.abs(this.stateVars[0]-target.stateVars[0])<72)return true; break;
			default: break;
		}

		for(int index=0;index<this.frames[this.stateVars[5]].length;++index)
		{ 
			this.loadBoundsFor(this.stateVars[5],index);
			if(hit=this.canCollideWith(this.world.player))break;
		}

		this.stateVars[5]=savedAction;
		this.stateVars[9]=savedFrame;
		this.stateBytes[8]=savedDir;
		this.loadBoundsFor(this.stateVars[5],this.stateVars[9]);
		if(this.marked&&hit)return true;
		return false;
	}

	private int computeDamage(boolean byPlayer, int base, BattleUnit target, int skill) { //计算伤害
		int damage;
		if(byPlayer)
		{ 
			switch(skill)
			{
				// Plain player attacks: (base - cooldown remaining - defence gap)/2, where the gap
				// is target stats[3] minus player stat 23 when positive; base 40, defence 10, stat
				// 4 gives (40-0-6)/2 = 17.
				case -1: 
					damage=(base-this.world.player.getCooldownRemaining()-(this.world.player.getStat(23)>=target.stats[3]?0:target.stats[3]-this.world.player.getStat(23)))/2;
					break;
				// Skills roll inside skillDamage for the skill's level; skills 8 and 10 take their
				// level from enemyStats entries 0 and 2.
				case 8: 
					damage=GameWorld.randomRange(this.world.player.skillDamage[skill][Player.enemyStats[0][2]-1][0],this.world.player.skillDamage[skill][Player.enemyStats[0][2]-1][1]);
					break;
				case 10: 
					damage=GameWorld.randomRange(this.world.player.skillDamage[skill][Player.enemyStats[2][2]-1][0],this.world.player.skillDamage[skill][Player.enemyStats[2][2]-1][1]);
					break;
				default: 
					damage=GameWorld.randomRange(this.world.player.skillDamage[skill][Player.enemyStats[skill][2]-1][0],this.world.player.skillDamage[skill][Player.enemyStats[skill][2]-1][1]);
					break;
			}

			int roll=GameWorld.randomInt(1000);
			// Player criticals are rolled per thousand against stat 13 and apply only to plain
			// attacks, raising damage by 100 + modifier 4 percent or doubling it.
			if(skill==-1&&roll<this.world.player.getStat(13))
			{
				target.stateVars[8]=1;
				if(this.world.player.modifiers[4]>0)
				{
					damage=damage*(100+this.world.player.modifiers[4])/100;
				}
				else
				{
					damage<<=1;
				}

				this.world.shakeTime=10;
			} 
			else
			{
				target.stateVars[8]=0;
			}
		} 
		else
		{ 
			// Enemy damage is (base - player stat 3)/2; the critical roll here sets the flag and
			// shake but does not change the number, and attack lifts non-positive results to 1.
			damage=(base-this.world.player.getStat(3))/2;
			int roll=GameWorld.randomInt(100);
			if(-1==skill&&roll<this.stats[2])
			{
				this.world.shakeTime=10;
				target.stateVars[8]=1;
			} 
			else
			{
				target.stateVars[8]=0;
			}
		} 	
		return damage;
	}

	public final boolean strike(boolean byPlayer, int base, int skill) { //攻击判定
		boolean hitAny=false;
		
		if(byPlayer)
		{ 
			// The player's attack can hit several units in one call; every unit in the render list
			// except the player and self is tested.
			for(int index=0;index<this.world.renderList.size();++index){
				BattleUnit target;
				if((target=(BattleUnit)this.world.renderList.elementAt(index))!=this.world.player&&target!=this&&this.canCollideWith(target))
				{
					if(base==-1) //根据武器与技能计算伤害
					{
						// A base of -1 is replaced once by player stat 2 and reused for the later
						// targets.
						base=this.world.player.getStat(2);
					}
					int damage=this.computeDamage(byPlayer,base,target,skill);
					int hitType=0;
					
					if(this.kind==0) //是否是主角
					{
						// The hit type comes from the attack sequence: facing 1 with sequence 11
						// gives 1+(10/2-3) = 3, a knockback; kind 33 ignores knockback.
						hitType=1+((this.stateVars[5]-this.stateBytes[8])/2-3);
						if(target.kind==33&&hitType==this.hitKnockback){
							hitType=0;
						}
					}
					else if(skill!=-1)
					{
						// Skill hits from other units use enemyStats[skill][0]+5, except against
						// the listed kinds, which take plain hits.
						if(target.kind!=43&&target.kind!=37&&target.kind!=46&&target.kind!=40&&
								target.kind!=38&&target.kind!=36&&target.kind!=47&&target.kind!=45&&target.kind!=33&&target.kind!=30)
						{
							if(Player.enemyStats[skill][0]!=0)
							{
								hitType=Player.enemyStats[skill][0]+this.hitSkillBase-1;
							}
						}
						else
						{
							hitType=0;
						}
					}

					int dealt;
					if((dealt=target.attack(damage,this.world.player,hitType))>0){ this.world.ticksSinceHit=0; ++this.world.hitCount; if(this.world.hitCount>=200)GameMenu.unlockedFlags[3]=true; }

					hitAny=true;
					// The player regains stat 17 percent of the damage dealt; 50 dealt at 10
					// percent adds 5.
					if(this==this.world.player)this.world.player.addStat(this.world.player.getStat(17)*dealt/100,0);
				}
			}
		}
		else if((this.world.fastMode||Timers.getElapsed(11)>5000L)&&this.canCollideWith(this.world.player))
		{
			int damage=this.computeDamage(byPlayer,base,this.world.player,skill);
			this.world.player.attack(damage,this,0);
			hitAny=true;
		} 

		return hitAny;
	} 

	private boolean canCollideWith(BattleUnit other){
		int sx=this.stateVars[0]+this.world.viewport[6];
		int sy=this.stateVars[1]+this.world.viewport[7];
		
		// An empty attack box and attackers of kind 49 hit nothing.
		if(this.x2-this.x1!=0&&this.y2-this.y1!=0)
		{
			if(this.kind!=49)
			{
				// Valid targets have frames, a visible sequence other than 255, kind below 49, are
				// not in hit mode 2 and are marked; the player is skipped in modes 12 and 13,
				// others once dying; Enemy instances such as summons are excluded.
				if(other!=this&&other.frames!=null&&other.stateVars[5]!=-1&&other.stateVars[5]!=255&&other.kind<49
						&&(other==this.world.player?other.stateBytes[9]!=12&&other.stateBytes[9]!=13:other.stateBytes[9]!=3)&&other.stateBytes[9]!=2&&other.marked
						&&!(other instanceof Enemy)
						&&GameCanvas.intersects(new short[]{(short)(this.x1+sx),(short)(this.y1+sy),(short)(this.x2+sx),(short)(this.y2+sy)},
						new short[]{(short)(other.bodyX1+other.stateVars[0]+this.world.viewport[6]),(short)(other.bodyY1+other.stateVars[1]+this.world.viewport[7]),
						(short)(other.bodyX2+other.stateVars[0]+this.world.viewport[6]),(short)(other.bodyY2+other.stateVars[1]+this.world.viewport[7])}))
				{
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Walks horizontally toward stateBytes[14] and [15] until the scaled tile difference is within
	 * half the speed, then idles and leaves the event's unit list.
	 */
	public final void moveAlongPath(Actor event, boolean follow)
	{ 
		this.world.snapToSlope(this);
		byte[] dirs={0,0,0,0};
		
		int targetX=this.stateBytes[14]*GameWorld.tileSize[0];
		int targetY=this.stateBytes[15]*GameWorld.tileSize[1];
		
		int farX=(targetX-this.stateVars[0])*10+this.stateVars[0];
		int farY=(targetY-this.stateVars[1])*10+this.stateVars[1];
		int dx;
		if(Math.abs(dx=this.world.screenToTile(farX,farY,null,true)[0]-this.stateBytes[0])<=this.getSpeed()/2)
		{ 
			dirs[0]=-1;
			dirs[1]=-1;
		}
		else if(dx>0)
		{
			dirs[0]=0;
			dirs[1]=1;
		}
		else
		{ 
			dirs[0]=1;
			dirs[1]=0;
		}

		if(dirs[0]==-1)
		{ 
			this.setMode(this.stateBytes[8],0);
			if(event!=null)
			{
				event.units.removeElement(this);
				return;
			}
		}
		else
		{ 
			// Facing changes only when a new segment starts and the direction differs from the
			// last one.
			if(this.pathStep==0&&this.facing!=dirs[0])this.setMode(dirs[0],1);
			this.facing=this.stateBytes[8];
			int delay;
			if((delay=this.getAnimDelay())<2||this.stateVars[3]%delay==0){ ++this.stateVars[9]; this.stateVars[9]%=this.frames[this.stateVars[5]].length; }
			++this.stateVars[3];
			this.world.moveUnit(this,this.getSpeed(),dirs[0]);
			short[] tile=this.world.screenToTile(this.stateVars[0],this.stateVars[1],null,true);
			this.stateBytes[0]=(byte)tile[0];
			this.stateBytes[1]=(byte)tile[1];
			int range=this.getSpeed();
			short[] ahead=this.world.offsetPosition(this.stateVars[0],this.stateVars[1],range,this.stateBytes[8]);
			short aheadX=ahead[0];
			short aheadY=ahead[1];
			// The player collects items inside its body box at the position one step ahead.
			if(this==this.world.player)this.world.pickUpItems(this,this.getBounds(aheadX,aheadY));
			// With follow set the camera recentres on the unit, all redraws are requested and the
			// render list is rebuilt.
			if(follow){ this.world.centerViewOn(this.stateVars[0],this.stateVars[1],false,true); this.world.redrawFlags=3; this.world.rebuildRenderList(); }
		} 
	}

	/**
	 * Loads the attack box for one frame, leaving it zero when the frame has none; returns true
	 * when the frame has metadata, which also sets delayScale from bits 26 to 29.
	 */
	public final boolean loadBoundsFor(int sequence, int frameIndex)
	{
		this.y2=0;
		this.y1=0;
		this.x2=0;
		this.x1=0;

		if(sequence!=-1&&frameIndex<this.frames[sequence].length)
		{
			this.delayScale=1;
			int meta;
			if((meta=this.world.canvas.getFrameMeta(this.frames[sequence][frameIndex]))!=-1)
			{
				this.delayScale=(byte)(meta>>26&15);
				short box;
				if((box=(byte)(meta>>13&511))!=-1)
				{
					box=(short)(meta>>13&8191);
				}

				int packed;
				if((packed=this.world.canvas.getFrameInfo(box))!=0)
				{
					// The box is four bytes each biased by 128; -128 or 127 on an edge extends
					// that edge by the box size, so x1 -128 with x2 -100 becomes -156.
					this.x1=(byte)((byte)(packed>>>24)-128);
					this.y1=(byte)((byte)(packed>>16)-128);
					this.x2=(byte)((byte)(packed>>8)-128);
					this.y2=(byte)((byte)packed-128);
					// 边界值表示无限延伸
					if(this.x1==-128)this.x1-=this.x2-this.x1;
					if(this.y1==-128)this.y1-=this.y2-this.y1;
					if(this.x2==127)this.x2+=this.x2-this.x1;
					if(this.y2==127)this.y2+=this.y2-this.y1;
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * The body box comes from the first frame of sequence 0, read from the low 13 bits of its
	 * metadata, with no edge extension; spawnAt calls it, so the box stays fixed across modes.
	 */
	public final void loadBounds()
	{ 
		this.bodyY2=0;
		this.bodyY1=0;
		this.bodyX2=0;
		this.bodyX1=0;
		int meta;
		if((meta=this.world.canvas.getFrameMeta(this.frames[0][0]))!=-1)
		{
			this.delayScale=(byte)(meta>>26&15);
			short box;
			if((box=(byte)(meta&8191))!=-1)
			{
				box=(short)(meta&8191);
			}

			int packed;
			if((packed=this.world.canvas.getFrameInfo(box))!=0)
			{
				this.bodyX1=(byte)((byte)(packed>>>24)-128);
				this.bodyY1=(byte)((byte)(packed>>16)-128);
				this.bodyX2=(byte)((byte)(packed>>8)-128);
				this.bodyY2=(byte)((byte)packed-128);
			}
		}
	}

	/**
	 * Like loadBounds but reads the body box from the first frame of the given sequence, skipping
	 * it for -1.
	 */
	public final void loadHitBox(int sequence, int frameIndex)
	{ 
		this.bodyY2=0;
		this.bodyY1=0;
		this.bodyX2=0;
		this.bodyX1=0;
		if(sequence!=-1&&0<this.frames[sequence].length)
		{
			int meta;
			if((meta=this.world.canvas.getFrameMeta(this.frames[sequence][0]))!=-1)
			{
				this.delayScale=(byte)(meta>>26&15);
				short box;
				if((box=(byte)(meta&8191))!=-1)
				{
					box=(short)(meta&8191);
				}

				int packed;
				if((packed=this.world.canvas.getFrameInfo(box))!=0)
				{
					this.bodyX1=(byte)((byte)(packed>>>24)-128);
					this.bodyY1=(byte)((byte)(packed>>16)-128);
					this.bodyX2=(byte)((byte)(packed>>8)-128);
					this.bodyY2=(byte)((byte)packed-128);
				}
			}
		}
	}

	/**
	 * Restores full health, returns to the home tile set by spawnAt or moveTo, and idles.
	 */
	public final void reset(){ this.stats[0]=this.stats[16]; this.moveTo(this.stateBytes[2],this.stateBytes[3],true); this.setMode(this.stateBytes[8],0);}

	public final BattleUnit summon(int type, int skill, int dir, boolean flag)
	{ 
		// Uses the first map sprite whose kind equals type, otherwise treats type as a sequence
		// index.
		int sequence=type;
		for(int index=0;index<this.world.tileIds[1].length;++index)
		{
			if((this.world.canvas.spriteData[this.world.tileIds[1][index]]>>4&63)==type)
			{
				sequence=this.world.tileIds[1][index];
				break;
			}
		}

		BattleUnit unit;
		((Enemy)(unit=new Enemy(this.world,0,0,flag))).configure(skill,this);
		unit.spawnAt(this.stateBytes[0],this.stateBytes[1],sequence,0,2);
		unit.setMode(dir,0);
		this.world.effects.addElement(unit);
		this.world.addToRenderList(unit);
		return unit;
	}

	public void onChanged(int value){ }

	/** 绘制血条 */
	private void drawHealthBar(Graphics g, short[] bounds)
	{
		try
		{
			// The bar is 20 pixels wide and scaled to health; 30 of 120 fills 5 pixels. The clip
			// is reset to the full screen so the bar can reach past the sprite.
			int barWidth=this.stats[0]*20/this.stats[16];
			int centerX=this.stateVars[0]+this.world.viewport[6];
			int baseY=this.stateVars[1]+this.world.viewport[7];
			int top=-bounds[1];
			int left=centerX-10;
			int barY=baseY-(top+2);
			g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
			g.setColor(0,0,0);
			g.fillRect(left,barY,20,4);
			g.setColor(255,0,0);
			g.fillRect(left,barY,barWidth,4);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Base delay from frameMeta times the current frame's scale; 3 and 2 give 6 ticks per frame.
	 */
	public final int getAnimDelay(){ return (this.frameMeta&15)*this.delayScale;}

	/**
	 * The unit counts as on ground when a 1-pixel move in direction 3 returns a unit.
	 */
	public final boolean isOnGround(){ return this.world.tryMove(this,1,3)!=null;}

  /** 获取追随边框范围 */
	public final short[] getBounds(int x, int y) 
	{ 
  		// With width 22, height 44 and 24-pixel tiles, a point (x,y) gives (x-11, y-32, x+11,
  		// y+12).
  		short[] bounds;
  		(bounds=new short[4])[0]=(short)(-(this.width/2)+x);
  		bounds[1]=(short)(-this.height+GameWorld.tileSize[1]/2+y);
  		bounds[2]=(short)(this.width/2+x);
  		bounds[3]=(short)(GameWorld.tileSize[1]/2+y);
  		return bounds;
  	}

/** 移动该角色到指定坐标 */
	public final void setPosition(short px, short py)
	{ 
		short[] tile;
		// Positions outside the map's tile bounds viewport[10] and viewport[11] are ignored; the
		// player also recentres the camera.
		if((tile=this.world.screenToTile(px,py,null,true))[0]>=0&&tile[1]>=0&&tile[0]<this.world.viewport[10]&&tile[1]<this.world.viewport[11])
		{
			this.stateVars[0]=px;
			this.stateVars[1]=py;
			this.stateBytes[0]=(byte)tile[0];
			this.stateBytes[1]=(byte)tile[1];
			if(this.kind==0)this.world.centerViewOn(this.stateVars[0],this.stateVars[1],false,false);
			this.world.redrawFlags|=6;
		}
	}

	/**
	 * update passes the unit's kind as mode, so kind 0 goes straight to idle, and a unit in hit
	 * mode returns to idle.
	 */
	public final void chooseAction(int mode)//选择行动
	{ 
		if(this.frames==null)return;
		if(mode==0){ this.setMode(this.stateBytes[8],0); return; }
		if(this.stateBytes[9]==2){ this.setMode(this.stateBytes[8],0); this.stateBytes[10]=2; return; }

		byte[] dirs=new byte[] { 0, 1 };
		int move=1;
		choose:
		{
			if(this.kind!=49)
			{
				BattleUnit player=this.world.player;
				// Kind 40 chases the player within stats[4] tiles on both axes, ordering four
				// directions toward it: right puts 1 first, left 3, below 0, above 2.
				if(this.kind==40&&Math.abs(this.stateBytes[0]-player.stateBytes[0])<=this.stats[4]&&Math.abs(this.stateBytes[1]-player.stateBytes[1])<=this.stats[4])
				{
					if(this.kind==40)
					{
						dirs=new byte[4];
						for(int index=0;index<dirs.length;++index)
						{
							dirs[index]=(byte)index;
						}
						short targetX=this.world.player.stateVars[0];
						short targetY=this.world.player.stateVars[1];
						for(byte index=0;index<dirs.length;++index)
						{
							dirs[index]=index;
						}
						// 朝向玩家的方向排在前面
						int count=0;
						byte temp;
						if(targetX-this.stateVars[0]>0&&targetX-this.stateVars[0]>=Math.abs(targetY-this.stateVars[1]))
						{
							temp=dirs[0];
							dirs[0]=dirs[1];
							dirs[1]=temp;
							++count;
						}
						if(targetX-this.stateVars[0]<0&&targetX-this.stateVars[0]<=-Math.abs(targetY-this.stateVars[1]))
						{
							temp=dirs[count];
							dirs[count]=dirs[3];
							dirs[3]=temp;
							++count;
						}
						if(targetY-this.stateVars[1]>0&&targetY-this.stateVars[1]>=Math.abs(targetX-this.stateVars[0]))
						{
							temp=dirs[count];
							dirs[count]=dirs[0];
							dirs[0]=temp;
							++count;
						}
						if(targetY-this.stateVars[1]<0&&targetY-this.stateVars[1]<=-Math.abs(targetX-this.stateVars[0]))
						{
							temp=dirs[count];
							dirs[count]=dirs[2];
							dirs[2]=temp;
							++count;
						}
						for(int index=0;index<count/2;++index)
						{
							if(GameWorld.randomInt(2)>0)
							{
								temp=dirs[index];
								dirs[index]=dirs[count-1-index];
								dirs[count-1-index]=temp;
							}
						}
						for(int index=0;index<(4-count)/2;++index)
						{
							if(GameWorld.randomInt(2)>0)
							{
								temp=dirs[index+count];
								dirs[index+count]=dirs[3-index];
								dirs[3-index]=temp;
							}
						}
						break choose;
					}
					this.shuffleDirs(dirs,this.world.player.stateVars[0],this.world.player.stateVars[1]);
					break choose;
				}
			}

			int roll=GameWorld.randomInt(100);
			// Otherwise a unit keeps walking on 50 of 100 rolls (20 for kind 49), trying its
			// facing first and then the reverse.
			if(this.kind==49&&roll<20||this.kind!=49&&roll<50)
			{ 
				dirs[0]=this.stateBytes[8];
				dirs[1]=(byte)((this.stateBytes[8]+1)%2);
			}
			else
			{
				move=0;
			}
		}

		if(this.kind==40)
		{	
			// 离开活动区域时寻路返回
			boolean outside=false;
			// Kind 40 outside tiles 26 to 28 across and 11 to 16 down plans a path back to its
			// current row or column clamped to tile 27 across and 15 down, then follows it in mode
			// 12.
			if(this.stateBytes[0]<=25||this.stateBytes[0]>28||this.stateBytes[1]<=10||this.stateBytes[1]>16)
			{
				if(this.stateBytes[0]>25&&this.stateBytes[0]<=28)
				{
					if(this.stateBytes[1]<=10||this.stateBytes[1]>16)
					{
						if(this.stateBytes[1]<=10)
						{
							dirs[0]=0;
						}
						else
						{
							dirs[0]=2;
						}
					}
				}
				else if(this.stateBytes[0]<=25)
				{
					dirs[0]=1;
				}
				else
				{
					dirs[0]=3;
				}

				outside=true;
			}

			if(outside)
			{
				Vector visited=new Vector();
				this.moveTo(this.stateBytes[0],this.stateBytes[1],true);
				if(this.stateBytes[0]>25&&this.stateBytes[0]<=28)this.stateBytes[14]=this.stateBytes[0];
				else this.stateBytes[14]=27;
				if(this.stateBytes[1]>10&&this.stateBytes[1]<=16)this.stateBytes[15]=this.stateBytes[1];
				else this.stateBytes[15]=15;
				this.path=new PathFinder(this,visited,this.stateBytes[0],this.stateBytes[1],this.stateBytes[14],this.stateBytes[15],GameWorld.pathDirections,this.world.mapTiles).path;
				this.pathIndex=0;
				this.pathStep=0;
				this.facing=-1;
				this.setMode(this.stateBytes[8],12);
				return;
			}
		}

		if(move!=0)
		{
			int range=this.getSpeed();

			// Takes the first direction where moveUnit reports no blocker, the player or a hidden
			// unit; when all are blocked the mode is left unchanged.
			for(int index=0;index<dirs.length;++index)
			{
				BattleUnit other;
				if((other=this.world.moveUnit(this,range,dirs[index]))==null||other==this.world.player||other.stateVars[5]<0)
				{
					this.setMode(dirs[index],1);
					return;
				}
			}
			return;
		}

		// Standing still, kind 40 idles on 70 of 100 rolls and others on 50, otherwise attack when
		// an attack from here would land.
		if(this.kind==40)
		{
			if(GameWorld.randomInt(100)<70)
			{
				this.setMode(this.stateBytes[8],0); this.stateBytes[10]=4; return;
			} 
			if(this.kind!=48&&this.kind!=49&&this.canHitFrom(this.world.player,this.facingToward(this.world.player)))
			{
				this.selectSkill(this.facingToward(this.world.player));
				return;
			}
		}
		else 
		{
			if(GameWorld.randomInt(100)<50) 
			{
				this.setMode(this.stateBytes[8],0); this.stateBytes[10]=4; return;
			} 
			if(this.kind!=48&&this.kind!=49&&this.canHitFrom(this.world.player,this.facingToward(this.world.player)))
			{
				this.selectSkill(this.facingToward(this.world.player));
			}
		}
	}

	private void dropLoot(){ 
		if(this.kind!=0)
		{
			// A coin is dropped one row above when stats[7] is below 5, using item
			// firstCoinItem+stats[7].
			int amount=this.stats[7];
			int itemId=this.world.canvas.firstCoinItem+amount;
			if(amount<5)
			{
				Trap coin;
				(coin=new Trap(this.world,0,0,itemId,amount)).moveTo(this.stateBytes[0],this.stateBytes[1]-1,true);
				this.world.items.addElement(coin);
			}

			Vector candidates;
			// An item drops on a stats[8] percent roll when any item matches type stats[9]; the
			// level roll covers levelWeights from index stats[10] upward, tested from level 3
			// down.
			if(GameWorld.randomInt(100)<this.stats[8]&&(candidates=this.findDropItems(this.stats[9])).size()>0)
			{ 
				int total=0;
				for(int index=this.stats[10];index<GameWorld.levelWeights.length;++index)
				{
					total+=GameWorld.levelWeights[index];
				}

				int roll=GameWorld.randomInt(total);
				int level=0;
				int itemIndex;
				if(this.stats[9]<=10)
				{
					// For types up to 10, a quarter of drops take the first matching item.
					if(GameWorld.randomInt(4)<1){ itemIndex=((Integer)candidates.elementAt(0)).intValue(); }
					else{ itemIndex=((Integer)candidates.elementAt(GameWorld.randomInt(candidates.size()))).intValue(); }
				}
				else { itemIndex=((Integer)candidates.elementAt(GameWorld.randomInt(candidates.size()))).intValue(); }

				// Item index 0 is not dropped.
				if(itemIndex>0)
				{
					if(roll<GameWorld.levelWeights[3])level=3;
					else if(roll<GameWorld.levelWeights[2])level=2;
					else if(roll<GameWorld.levelWeights[1])level=1;
					else if(roll<GameWorld.levelWeights[0])level=0;

					String[] name={""};
					this.world.player.getItemField(itemIndex,0,name);
					Trap drop;
					(drop=new Trap(this.world,0,0,itemIndex,level)).moveTo(this.stateBytes[0],this.stateBytes[1],true);
					this.world.items.addElement(drop);
				}
			}
		} 
	}

	public final Vector findDropItems(int type){
		Vector result=new Vector();
		// The item table holds two header entries followed by two entries per item.
		int count=(this.world.canvas.itemTable.size()-2)/2;

		for(int index=0;index<count;++index)
		{
			if(this.world.player.getItemField(index,10,null)==type)
			{
				result.addElement(new Integer(index));
			}
		}

		return result;
	}

	/**
	 * Falls back to 6 pixels per tick before stats are loaded.
	 */
	public int getSpeed(){ return this.stats==null?6:this.stats[6];}

	/**
	 * The player and dying units cannot trigger; otherwise the script is tested for a type 4
	 * trigger.
	 */
	public final boolean canTrigger(int type){
		if(this.kind<=0&&this.frames!=null)
		{
			return false;
		}
		if(this.stateBytes[9]==3)
		{ 
			return false;
		}
		if(this.stateBytes[7]>0) { 
			return GameWorld.hasTrigger(this.world.mapScripts[this.stateBytes[7]],4,this.world.eventFlag(-1,this.stateBytes[7],0,false));
		}
		return false;
	}

	/**
	 * Event 8 may still run for dying units, so countdowns can fire after death; unfinished events
	 * are queued and world state 14 is set.
	 */
	public final boolean checkEvent(int type)
	{
		boolean handled=false;
		if(type>=0)
		{
			if(this.kind<=0&&this.frames!=null)
			{	
				return false;
			}
			if(this.stateBytes[9]==3&&type!=8)
			{
				return false;
			}
			if(this.stateBytes[7]<=0)
			{
				return false;
			}
			Actor event=new Actor(this.stateBytes[7],type,this.world.eventFlag(-1,this.stateBytes[7],0,false),this,false);
			handled=this.world.runEvent(event);
			if(this.world.mapScripts[this.stateBytes[7]]!=null && event.line!=this.world.mapScripts[this.stateBytes[7]].length)
			{
				this.world.pendingEvents.addElement(event);
				this.world.stateValue(0,14,true);
			}
		}
		return handled;
	}

	/**
	 * Same as update with camera follow enabled.
	 */
	public boolean step(int tick) { return update(tick,true); }
}
