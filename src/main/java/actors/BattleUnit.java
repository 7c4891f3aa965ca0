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

public class BattleUnit implements Constants
{
/** 死亡动画变体 */
	private byte iStep=0; 
/** 是否不参与更新 */
	public boolean inactive=false; 
/** 击中回馈特效序列当前帧 */
	byte crosshair=-1; 
/** 击中回馈特效序列总帧数 */
	byte crosshair2=0; 
/** 是否参与碰撞及锁敌 */
	private boolean marked=true; 
/** 状态变量 [0]x [1]y [2]计时 [3]动画计数 [4]覆盖计数 [5]动作 [6]序列号 [7]伤害 [8]暴击 [9]帧 */
	public short[] stateVars; 
/** 血量阈值在 info2 中的索引 */
	public static int ENEMY_TYPE=16; 
/** 状态值 [0][1]块坐标 [2][3]初始块坐标 [4]等待 [7]脚本 [8]direct [9]状态 [10]refreshable [11]battleID [12]受击显示 [13]免疫 [14]targetTileX [15]targetTileY [16]血量阈值 [17]overlayFrame [18]statsIndex */
	public byte[] info2; 
/** 角色属性 */
	public int[] stats=null; 
/** 实例拥有者 */
	public GameWorld screen; 
/** 当前可见性 */
	private boolean killable; 
/** 基准序列集 */
	public short[][] frame; 
/** 序列信息 */
	public int frameMeta; 
/** 覆盖序列 */
	public short[] skinFrames; 
/** 覆盖序列间隔 */
	public int frameLen; 
/** 覆盖序列间隔倍数 */
	public byte rangeX; 
/** 动画间隔倍数 */
	private byte touchable; 
/** 攻击判定体 */
	public short x1, x2, y1, y2; 
/** 角色碰撞体 */
	public short bodyX1, bodyX2, bodyY1, bodyY2; 
/** 伤害数字序列 */
	private Vector tracks=new Vector(); 
/** 移动路线上当前索引块 */
	public int uv=0; 
/** 当前路线块上的移动步数 */
	public int vz=0; 
/** 上一次移动转向记录 */
	public int vx=0; 
/** 移动路线集 */
	public Vector vList=new Vector(); 
/** 技能概率表 */
	private short[] skillChances; 
	public boolean visible=false; 
/** 穿过单向平台下落 */
	public boolean dropThrough=false; 
	int ticks=0; 
/** 受击类型 */
	private int state_00=1,state_01=3,state_02=5,state_01_B=6; 
/** 上一个状态 */
	int state_03=0; 
	public boolean specialFlag=false; 
	boolean bFlag=false; 
	int pos=0,pos1=0,pos2=0; 
/** 当前受击类型 */
	int state=0; 
/** 受击次数计数 */
	private int time=0; 
/** 最小下落速度 */
	int kindG=6; 
	public int armor=0; 
/** 角色高度 */
	public int kindHeight=44; 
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
	private byte[] values={3,0,2,1}; 
/** 是否已召唤 */
	boolean summoned=false; 
/** 特殊动作计数 */
	public static byte markImpact=0; 

	public BattleUnit(GameWorld owner, int infoSize, int info2Size)
	{
		this.screen=owner;
		if(infoSize<=0)infoSize=10;
		if(info2Size<=0)info2Size=20;
		this.stateVars=new short[infoSize];
		this.info2=new byte[info2Size];
		this.stateVars[5]=-1;
		this.touchable=1;
		this.rangeX=1;
	}

	public boolean isInactive(boolean ignored)
	{ 
		if(this.stateVars[5]<0)return true; 
		else return this.info2[9]==3;
	}

	public boolean overlaps(short[] rect)
	{ 
		int halfW=GameWorld.tileSize[0]/2;
		int halfH=GameWorld.tileSize[1]/2;
		if(this.frame!=null&&this.isInactive(false))
		{
			return false;
		}
		short[] center=this.screen.screenToTile(this.stateVars[0],this.stateVars[1],null,false);
		return GameCanvas.intersects(rect,new short[]{(short)(center[0]-halfW),(short)(center[1]-halfH),(short)(center[0]+halfW),(short)(center[1]+halfH)});
	}

	public void setMode(int dir, int mode)
	{ 
		if(this.frame!=null&&this.inactive)
		{
			return;
		}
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
			dir=this.info2[8];
		}

		this.state_03=this.info2[9];
		this.stateVars[3]=0; 
		this.info2[8]=(byte)dir; 
		this.info2[9]=(byte)mode;
		if(this.frame==null)
		{
			this.stateVars[5]=-1; 
			return;
		}

		this.stateVars[9]=0; 
		if(this.kind==48)
		{ 
			this.info2[8]=0;
			this.stateVars[5]=0;
		}
		else
		{ 
			if(this.kind==40)
			{ 
				if(this.info2[9]==8)
				{
					this.stateVars[5]=(short)(this.info2[8]/2);
				}
				else if(this.info2[9]==12)
				{ 
					this.stateVars[5]=(short)(this.info2[8]/2+2); 
				}
				else if(this.info2[9]==3)
				{ 
					if(this.iStep==0)
					{ 
						this.stateVars[5]=(short)(this.info2[8]/2+6); 
					}
					else
					{ 
						this.stateVars[5]=(short)(this.info2[8]/2+2*(this.iStep+4)); 
					}
				}
				else
				{ 
					this.stateVars[5]=(short)(this.info2[8]/2+2*this.info2[9]); 
				}
			}
			else if(this.info2[9]!=8&&this.info2[9]!=9)
			{ 
				if(this.info2[9]==3)
				{ 
					if(this.iStep==0)
					{ 
						this.stateVars[5]=(short)(this.info2[8]+6); 
					}
					else
					{ 
						this.stateVars[5]=(short)(this.info2[8]+2*(this.iStep+4)); 
					}
				}
				else
				{ 
					this.stateVars[5]=(short)(this.info2[8]+2*this.info2[9]); 
				}
			}
			else
			{ 
				this.stateVars[5]=(short)this.info2[8]; 
			}

			this.loadSprite(this.stateVars[5],this.stateVars[9]);
		}

		if(this.info2[9]==2||this.info2[9]==3)
		{
			this.action=false;
			this.tracks.addElement(new short[] { (short) GameCanvas.countFrames(this.stateVars[8]==0?this.screen.screen.labels:this.screen.screen.buttons), 0, (short) (this.stateVars[8]==0?9:10), this.stateVars[7] });
			this.info2[12]=(byte)(10*(this.stateVars[8]==0?1:2));
		}
		
		if(mode==2)
		{ 
			this.crosshair=0;
			this.crosshair2=(byte)GameCanvas.countFrames(this.stateVars[8]==0?this.screen.screen.dialogs:this.screen.screen.overlays); 
			return;
		}
		if(this.info2[9]!=9)
		{
			this.crosshair=-1;
		}
	}

	public final void relocate(){ while(this.screen.moveUnit(this,GameWorld.tileSize[1]/2,3)==null){} }

	public final void spawnAt(int tileX, int tileY, int sequence, int scriptId, int battleId)
	{ 
		this.iStep=0; 
		this.info2[0]=this.info2[2]=(byte)tileX;
		this.info2[1]=this.info2[3]=(byte)tileY;
		this.killable=false;
		this.skinFrames=null;
		this.screen.tileToScreen(this.info2[2],this.info2[3],this.stateVars);
		this.info2[7]=(byte)scriptId; 
		this.stateVars[5]=-1; 
		this.info2[11]=(byte)battleId;
		this.stateVars[6]=(short)sequence;
		if(sequence!=-1) 
		{	
			this.frameMeta=this.screen.screen.spriteData[sequence]; 
			this.frame=this.screen.screen.spriteSequences[sequence]; 
			this.kind=this.frameMeta>>4&63; 
			this.info2[10]=2;
			this.loadBounds();
		} 
		if(this.kind==37)
		{
			markImpact=0;
		}
		this.stateVars[2]=0; 
	}

	public final void moveTo(int tileX, int tileY, boolean flag)
	{ 
		this.iStep=0; 
		this.info2[0]=this.info2[2]=(byte)tileX;
		this.info2[1]=this.info2[3]=(byte)tileY;
		this.screen.tileToScreen(this.info2[2],this.info2[3],this.stateVars);
	}

  /** 读取属性 */
	public final void setBounds(int index)
	{ 
		if(index<0)
		{
			return;
		}
		this.info2[18]=(byte)index;
		int columns=((int[])Main.canvas.listU.elementAt(1)).length;
		this.stats=new int[17];

		for(int column=2;column<columns-1;++column)
		{
			if(!GameCanvas.isWalkable(Main.canvas.listU,column))
			{
				this.stats[column-2]=GameCanvas.readPackedValue(Main.canvas.listU,index,column,0,null,false);
			}
		}

		String[] text={""};
		GameCanvas.readPackedValue(Main.canvas.listU,index,1,0,text,false);
		if(text[0].length()>2)
		{
			for(int digit=0;digit<3;++digit)
			{
				this.stats[digit+13]=Integer.parseInt(text[0].substring(digit,digit+1));
			}
		}

		this.stats[14]*=10;
		this.stats[16]=this.stats[0];
		this.stats[8]<<=1;
		if(this.kind==40)this.stats[4]=4;

		String[] skills={""};
		GameCanvas.readPackedValue(Main.canvas.listU,index,columns-1,0,skills,false);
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
		this.skillChances=null;
	}

	public final int depth(){ return this.info2[1];}

	public final boolean isInRange(short[] clip)
	{ 
		boolean shown=this.stateVars[5]>=0||this.frame==null;
		if(shown)
		{
			if(this.frame==null)
			{ 
				shown=this.info2[0]>=this.screen.viewport[2]-1&&this.info2[0]<this.screen.viewport[4]+1&&this.info2[1]>=this.screen.viewport[3]-1&&this.info2[1]<this.screen.viewport[5]+1;
			}
			else if(this.stateVars[5]==255)
			{ 
				short[] bounds=new short[] { 0, 0, 0, 0 };
				int sx=this.stateVars[0]+this.screen.viewport[6];
				int sy=this.stateVars[1]+this.screen.viewport[7];
				this.screen.screen.computeSpriteBounds(sx,sy,this.screen.screen.cacheList,9,bounds,0);
				shown=GameCanvas.intersects(clip,bounds);
			}
			else
			{ 
				short[] bounds=new short[] { 0, 0, 0, 0 };
				int sx=this.stateVars[0]+this.screen.viewport[6];
				int sy=this.stateVars[1]+this.screen.viewport[7];
				short[] sequence=this.frame[this.stateVars[5]];
				int frameIndex=Math.min(this.stateVars[9],sequence.length-1);
				this.screen.screen.unionFrameBounds(sx,sy,sequence[frameIndex],bounds,-1);
				shown=GameCanvas.intersects(clip,bounds);
			}
		}

		if(this.killable!=shown)
		{ 
			this.screen.redrawFlags|=4;
			this.killable=shown;
		}

		return shown;
	}

	public void draw(Graphics g, short[] clip)
	{ 
		if(this.stateVars[5]<0)
		{ 
			return;
		}
		if(this.frame!=null&&this.inactive)
		{ 
			return;
		}
		int sx;
		int sy;
		if(this.kind==63)
		{ 
			if(this.screen.stateValue(0,0,false)!=6||!GameCanvas.showMinimap)return;

			sx=this.info2[0];
			sy=35+this.info2[1];
		}
		else
		{ 
			sx=this.stateVars[0]+this.screen.viewport[6]-this.screen.jitterX;
			sy=this.stateVars[1]+this.screen.viewport[7]-this.screen.jitterY;
		}

		this.screen.screen.drawSprite(g,this.frame[this.stateVars[5]],sx,sy,Math.min(this.stateVars[9],this.frame[this.stateVars[5]].length-1),-1,clip,this.kind==0);
		short[] bounds={0,0,0,0};
		this.screen.screen.unionFrameBounds(0,0,this.frame[0][0],bounds,-1);
		if(this.bodyX1!=0&&this.bodyX2!=0)
		{ 
			bounds[0]=this.bodyX1;
			bounds[2]=this.bodyX2;
		}

		if(this.crosshair!=-1&&this.info2[9]==2)
		{
			if(this.stateVars[8]==0)
			{
				this.screen.screen.drawAnimation(g,this.screen.screen.dialogs,sx+(this.bodyX1+this.bodyX2)/2,sy+(this.bodyY1+this.bodyY2)/2,this.crosshair,-1);
			}
			else
			{
				this.screen.screen.drawAnimation(g,this.screen.screen.overlays,GameCanvas.screenWidth/2,GameCanvas.screenHeight/2,this.crosshair,-1);
			}

			++this.crosshair;
			if(this.crosshair==this.crosshair2)
			{
				this.crosshair=-1;
			}
		}

		g.setColor(255,0,0);
		if(this.screen.stateValue(0,0,false)==6&&this.kind!=0&&this.info2[12]>0)
		{
			--this.info2[12];
			this.drawHealthBar(g,bounds);
			if(this.stateVars[8]!=0&&this.kind==46)
			{
				this.screen.screen.drawMarkupText(g,GameCanvas.getLine(GameCanvas.texts[16],23),sx-(this.screen.screen.measureWidth(GameCanvas.getLine(GameCanvas.texts[16],23),true)>>1),sy+bounds[1],36,16711680);
			}
		}

		if(this.screen.stateValue(0,0,false)==6&&this.tracks.size()>0)
		{
			for(int index=this.tracks.size()-1;index>=0;--index)
			{
				short[] track=(short[])this.tracks.elementAt(index);
				this.screen.screen.drawDamageNumber(g,sx,sy+bounds[1],track);
			}
		}

		// 滚动字幕及跳过
		if(this.kind==62)
		{
			int pageTicks=this.frame[this.stateVars[5]].length*this.getAnimDelay()/GameCanvas.labelTexts.length;
			int page=this.stateVars[3]/(pageTicks*3);
			g.setClip(0,GameCanvas.screenHeight-(Main.canvas.lineHeight<<2),GameCanvas.screenWidth,GameCanvas.screenHeight-Main.canvas.lineHeight);

			for(int line=page*3;line<3+page*3&&line<GameCanvas.labelTexts.length;++line)
			{
				Main.canvas.drawMarkupText(g,GameCanvas.labelTexts[line],GameCanvas.screenWidth-Main.canvas.measureWidth(GameCanvas.labelTexts[line],true)>>1,GameCanvas.screenHeight-(Main.canvas.lineHeight<<2)+(line-page*3)*Main.canvas.lineHeight,0,-1);
			}

			Main.canvas.drawMarkupText(g,"跳过",GameCanvas.screenWidth,GameCanvas.screenHeight-2,40,-1);
			if(this.screen.screen.isKeyPressed(20))
			{ 
				Actor event;
				(event=(Actor)this.screen.pendingEvents.elementAt(this.screen.pendingEvents.size()-1)).items.removeAllElements();
				event.frame=0;
				++event.timer;
				this.screen.screen.clearInput(20,false);
			}
		}
	}

	public void drawOverlay(Graphics g, short[] clip){ if(!this.inactive){ if(this.skinFrames!=null)this.screen.screen.drawSprite(g,this.skinFrames,this.stateVars[0]+this.screen.viewport[6],this.stateVars[1]+this.screen.viewport[7],Math.min(this.info2[17],this.skinFrames.length-1),-1,clip,false); }}

	public void onTick(boolean advanced, boolean follow) { } 

	public void kill()
	{ 
		this.frameLen=0;
		this.skinFrames=null;
		this.tracks.removeAllElements();
		this.info2[9]=3;
		if(this.stateVars[5]>=0 && this.info2[7]!=0 && this.info2[7]<this.screen.mapScripts.length)
		{ 
			this.stateVars[5]=-1;
			Actor event=new Actor(this.info2[7],2,this.screen.eventFlag(-1,this.info2[7],0,false),this);
			this.screen.runEvent(event);
			if(this.screen.mapScripts[this.info2[7]]!=null && event.timer!=this.screen.mapScripts[this.info2[7]].length)
			{
				this.screen.pendingEvents.addElement(event);
				this.screen.stateValue(0,14,true);
			}
		}

		this.screen.redrawFlags=7;
		this.info2[9]=3;
		this.info2[12]=0;
		this.stateVars[5]=-1;
	}

	public void load(DataInputStream in) throws IOException
	{
		this.stateVars=(short[])GameCanvas.readArray(in,0,2);
		in.read(this.info2);
		this.stats=(int[])GameCanvas.readArray(in,0,1);
		this.skinFrames=(short[])GameCanvas.readArray(in,0,2);
		this.frameLen=in.readInt();
		this.skillChances=(short[])GameCanvas.readArray(in,0,2);
		this.inactive=in.readBoolean();
	}

	public void save(DataOutputStream out) throws IOException
	{
		GameCanvas.writeArray(out,this.stateVars,2);
		out.write(this.info2);
		GameCanvas.writeArray(out,this.stats,1);
		GameCanvas.writeArray(out,this.skinFrames,2);
		out.writeInt(this.frameLen);
		GameCanvas.writeArray(out,this.skillChances,2);
		out.writeBoolean(this.inactive);
	}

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

	public int attack(int damage, BattleUnit attacker, int hitType) { //damage:伤害值
		if(damage<=0)damage=1;
		if(damage>this.stats[0])damage=this.stats[0];
		if(damage>0){ this.state=hitType; } else { this.state=0; }
		if(this.state==this.state_01)this.time=0;
		else if(this.state==this.state_02)this.time=0;
		else if(this.state==this.state_00&&this.stateVars[8]==0){
			this.stateVars[8]=1;
			this.screen.shakeTime=10;
			damage<<=1;
		}
		
		if(this.kind!=48){
			this.stats[0]-=damage;
		}
		
		this.stateVars[7]=(short)damage;

		if(this.kind==46&&this.stateVars[8]==1){
			this.stats[0]+=(this.stats[16]*10)/100;
			if(this.stats[0]>this.stats[16])this.stats[0]=this.stats[16];
		}

		if(this.stats[0]<=0){
			if(hitType>=this.state_01_B)this.iStep=(byte)(hitType-this.state_01_B+1);
			this.setMode(this.info2[8],3);
			this.relocate();
			int experience=(100+this.screen.player.modifiers[2])*this.stats[11]/100*(Player2.buffTimers[0][0]!=0L?2:1);
			this.screen.player.addStat(this.stats[12],10);
			this.screen.player.addStat(experience,4);
			this.screen.messageBox.pushLine(String.valueOf(GameCanvas.getLine(GameCanvas.texts[19],0))+this.stats[12]);
			if(++GameMenu.pendingValue>=1000)GameMenu.unlockedFlags[4]=true; 
      /* 掉落物品 */
			if(this.info2[9]==3)this.dropLoot();
		}else{
			this.info2[8]=(byte)((attacker.info2[8]+1)%2);
			this.setMode(this.info2[8],2);
		}
		return damage; //返回伤害值
	}  

	public boolean update(int tick, boolean follow)
	{
		if(this.frame==null)return false;
		if(this.frame!=null&&this.inactive)return false;
		int kind=this.kind;
		if(this.stats==null&&this.frame!=null)return false;
		boolean advanced=false;
		int looped=0;
		
		if(this.stateVars[5]>=0&&this.frame!=null)
		{
			if(this.info2[ENEMY_TYPE]>0&&this.info2[ENEMY_TYPE]>this.stats[0]*100/this.stats[16])
			{
				this.stats[0]=this.info2[ENEMY_TYPE]*this.stats[16]/100;
				Actor event=new Actor(this.info2[7],13,this.screen.eventFlag(-1,this.info2[7],0,false),this,true);
				this.screen.pendingEvents.addElement(event);
				this.screen.stateValue(0,14,true);
				return false;
			}

			int delay;
			if((delay=this.getAnimDelay())<2||this.stateVars[3]!=0&&this.stateVars[3]%delay==0)
			{
				if(this.kind==37&&this.info2[9]==6&&this.stateVars[9]==0)++markImpact;
				this.stateVars[3]=0;
				int length=this.frame[this.stateVars[5]].length;
				if(this.stateVars[9]+1<length)++this.stateVars[9];
				else { this.stateVars[9]=0;looped=1; }
				this.loadSprite(this.stateVars[5],this.stateVars[9]);
				this.screen.redrawFlags|=5;
				advanced=true;
			}

			int overlayDelay=(this.frameLen&15)*this.rangeX;
			if(this.skinFrames!=null&&(overlayDelay<2||this.stateVars[4]%overlayDelay==0))
			{
				this.stateVars[4]=0;
				int length=this.skinFrames.length;
				if(this.info2[17]+1<length)++this.info2[17];
				else this.info2[17]=0;
				this.screen.redrawFlags|=5;
			}

			for(int index=this.tracks.size()-1;index>=0;--index)
			{
				short[] track=(short[])this.tracks.elementAt(index);
				++track[1];
				if(track[1]==track[0])this.tracks.removeElementAt(index);
			}
		}

		switch(this.info2[9])
		{
			case 0:
				if(this.info2[4]>0)
				{
					--this.info2[4];
					break;
				}
				this.chooseAction(kind);
				break;
				
			case 1:
				if(this.frame!=null)
				{
					if(this.kind!=48&&this.kind!=49&&this.canHitFrom(this.screen.player,this.facingToward(this.screen.player)))
					{ 
						if(this.kind==40&&(this.kind!=40||GameWorld.randomInt(100)>=25))
						{ 
							break;
						}
						this.selectSkill(this.facingToward(this.screen.player));
						break;
					}

					int range=this.getAttackRange();
					this.screen.offsetPosition(this.stateVars[0],this.stateVars[1],range,this.info2[8]);
					BattleUnit blocker=null;
					if(this.kind==40)blocker=this.screen.moveUnit(this,range,this.values[this.info2[8]]);
					else
					{ 
						if(this.screen.isEmpty(this.info2[0]+(this.info2[8]==0?1:0),this.info2[1]+1))
						{ 
							this.setMode((this.info2[8]+1)%2,1);
							return false;
						}

						if(this.info2[8]==0||this.info2[8]==1)
						{ 
							blocker=this.screen.moveUnit(this,range,this.info2[8]);
						}
					}

					if(this.kind!=49&&blocker!=null&&blocker!=this)
					{ 
						if(kind==0)
						{ 
							if(blocker.frame==null)
							{ 
								return true;
							}

							if(blocker.hasItem(4))
							{ 
								Actor event=new Actor(blocker.info2[7],4,this.screen.eventFlag(-1,blocker.info2[7],0,false),blocker);
								this.screen.pendingEvents.addElement(event);
								this.screen.stateValue(0,14,true);
								return true;
							}
						}
						else
						{ 
							byte[] dirs={0,0,0,0};
							this.shuffleDirs(dirs,this.screen.player.stateVars[0],this.screen.player.stateVars[1]);
							this.selectSkill(dirs[0]);
						}

						if(blocker.frame==null)
						{ 
							blocker=null;
						}
					}

					if(blocker!=null)
					{ 
						if(this.kind==40)this.setMode((this.info2[8]+2)%4,1);
						else this.setMode((this.info2[8]+1)%2,1);
						return false;
					}

					if(this.kind==40)this.chooseAction(kind);
				}

				if(looped!=0&&kind!=0)this.chooseAction(kind);
				break;
		
			case 2:
				if(this.state==this.state_01&&this.time<4)
				{
					++this.time;
					int dir=(this.info2[8]+1)%2;
					byte step=GameWorld.tileSize[0];
					if(this.kind!=48)this.screen.moveUnit(this,step,dir);
				}
				else if(this.state==this.state_02)
				{
					if(this.time>2)
					{ 
						this.info2[9]=9; 
						this.fallSpeed=2;
						this.fallSpeed<<=16;
						return false;
					}

					++this.time;
					this.screen.moveUnit(this,GameWorld.tileSize[1],2);
				}

				if(looped!=0)this.chooseAction(kind);
				break;
			
			case 3: 
				if(looped!=0)this.kill();
				break;
			
			case 4: 
				this.strike(this==this.screen.player,this.stats[1],-1);
				if(looped!=0){ this.setMode(this.info2[8],8); this.info2[4]=(byte)this.stats[5]; }
				break;
	
			case 5: 
				this.strike(this==this.screen.player,this.stats[1],-1);
				if(looped!=0)this.chooseAction(kind);
				break;
	
			case 8: if(this.info2[4]>0){ --this.info2[4]; break; } this.setMode(this.info2[8],0); break;
			
			case 9: 
				if(this.isBlocked()){this.setMode(this.info2[8],0); break;}
				this.fallSpeed=this.fallSpeed*3/2;
				if(this.fallSpeed<this.kindG<<16)this.fallSpeed=this.kindG<<16;
				else if(this.fallSpeed>(GameWorld.tileSize[1]<<16)/2)this.fallSpeed=(GameWorld.tileSize[1]<<16)/2;
				this.screen.moveUnit(this,this.fallSpeed>>16,3);
				break;
	
			case 12:
				if(this.kind==40)
				{
					byte[] dirs={0,0,0,0};
					if(this.uv==this.vList.size())
					{
						this.setMode(this.info2[8],0);
						break;
					}

					byte[] node=(byte[])this.vList.elementAt(this.uv);
					short[] target={(short)(node[0]*GameWorld.tileSize[0]),(short)(node[1]*GameWorld.tileSize[1])};
					this.screen.tileToScreen(node[0],node[1],target);

					// 沿目标方向放大后求块差,决定方向优先级
					int farX=(target[0]-this.stateVars[0])*10+this.stateVars[0];
					int farY=(target[1]-this.stateVars[1])*10+this.stateVars[1];
					short[] farTile=this.screen.screenToTile(farX,farY,null,true);
					int dx=farTile[0]-this.info2[0];
					int dy=farTile[1]-this.info2[1];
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

					if(this.vz==0&&this.vx!=dirs[0])this.setMode(dirs[0],12);
					++this.vz;

					int delay;
					if((delay=this.getAnimDelay())<2||this.stateVars[3]%delay==0){ ++this.stateVars[9]; this.stateVars[9]%=this.frame[this.stateVars[5]].length; }
					++this.stateVars[3];
					
					switch(dirs[0])
					{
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
			
					short[] tile=this.screen.screenToTile(this.stateVars[0],this.stateVars[1],null,true);
					this.info2[0]=(byte)tile[0];
					this.info2[1]=(byte)tile[1];
					if(this.vz<4&&(this.stateVars[0]!=target[0]||this.stateVars[1]!=target[1]))
					{
						break;
					}

					this.vx=this.info2[8];
					this.screen.screenToTile(this.info2[0]*GameWorld.tileSize[0],this.info2[1]*GameWorld.tileSize[1],null,true);
					++this.uv;
					this.vz=0;
					if(this.uv==this.vList.size())
					{
						this.stateVars[9]=0;
						this.setMode(this.info2[8],0);
					}
					break;
				}
				this.moveAlongPath(null,false);
				break;

			default:
				break;
		}

		if(this.frame!=null&&this.kind!=40)
		{
			if(!this.isBlocked())
			{
				if(this.info2[9]!=9&&this.state!=this.state_02)
				{
					this.info2[9]=9;
				}
			}
			else
			{
				this.fallSpeed=2;
				this.fallSpeed<<=16; 
			}
		}

		if(this.stateVars[5]>=0&&this.kind!=0&&this.info2[1]>=this.screen.viewport[11]-1) {this.kill(); return false;}
		if(this.info2[9]<2)this.onTick(advanced,follow);
		++this.stateVars[3];
		++this.stateVars[4];
		if(this.stateVars[5]<0&&this.frame!=null) //倒计时
		{
			if(this.stateVars[2]>0)
			{
				--this.stateVars[2];
				if(this.stateVars[2]<=0)return this.useItem(8);
			}
		}
		else if(this.info2[7]!=0&&GameWorld.mapStates[this.screen.stateValue(2,0,false)][this.info2[7]]>0)
		{
			--GameWorld.mapStates[this.screen.stateValue(2,0,false)][this.info2[7]];
			if(GameWorld.mapStates[this.screen.stateValue(2,0,false)][this.info2[7]]<=0)return this.useItem(8);
		}
		return false;
	}
  
  /** 释放技能 */
	private void selectSkill(int dir) {
		int roll=GameWorld.randomInt(100);
		switch(this.kind){
			case 37:
				if(!this.summoned&&Math.abs(this.stateVars[1]-this.screen.player.stateVars[1])<24&&Math.abs(this.stateVars[0]-this.screen.player.stateVars[0])>48&&Math.abs(this.stateVars[0]-this.screen.player.stateVars[0])<120)
				{
					this.summoned=true;
					this.setMode(dir,5);
					this.summon(12,11,0,false);
					return;
				} break;
				
			case 43:
				if(Math.abs(this.stateVars[1]-this.screen.player.stateVars[1])<24&&Math.abs(this.stateVars[0]-this.screen.player.stateVars[0])>24&&Math.abs(this.stateVars[0]-this.screen.player.stateVars[0])<120&&roll<40)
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
			for(int index=0;index<this.skillChances.length;index+=2)
			{
				if(pick<this.skillChances[index+1])
				{
					skill=this.skillChances[index];
					break;
				}
			}

			this.setMode(dir,4);
			BattleUnit minion=this.summon(Player2.stats2[skill][3],skill,0,false);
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
					((Enemy)minion).setMode(this.info2[8],0);
					return;
				case 5: 
					((Enemy)minion).stateVars[7]=(short)(this.stats[1]<<1);
					((Enemy)minion).duration=Player2.stats2[skill][5]*1000;
					return;
				default: ((Enemy)minion).stateVars[5]=-1; this.setMode(dir,4); return;
			}
		} 
		this.setMode(dir,4);
	}

	private int facingToward(BattleUnit target) { //计算朝向
		if(target==null)
		{
			return this.info2[8]; 
		}
		return target.stateVars[0]>this.stateVars[0]?0:1;
	}

	private boolean canHitFrom(BattleUnit target, int dir) { //计算能否攻击
		short savedAction=this.stateVars[5];
		short savedFrame=this.stateVars[9];
		byte savedDir=this.info2[8];
		this.info2[8]=(byte)dir;
		this.stateVars[5]=(byte)(dir+8);
		this.stateVars[9]=0;
		boolean hit=false;
		
		if(target.info2[13]>0)
		{
			this.stateVars[5]=savedAction;
			this.stateVars[9]=savedFrame;
			this.info2[8]=savedDir;
			return false;
		}

		switch(this.kind)
		{
			case 37: if(!this.summoned&&Math.abs(this.stateVars[1]-target.stateVars[1])<48&&Math.abs(this.stateVars[0]-this.screen.player.stateVars[0])>48&&Math.abs(this.stateVars[0]-this.screen.player.stateVars[0])<120)return true; break;
			case 43:
				if(Math.abs(this.stateVars[1]-target.stateVars[1])<48&&Math.abs(this.stateVars[0]-target.stateVars[0])<72)return true; break;
			default: break;
		}

		for(int index=0;index<this.frame[this.stateVars[5]].length;++index)
		{ 
			this.loadSprite(this.stateVars[5],index);
			if(hit=this.canCollideWith(this.screen.player))break;
		}

		this.stateVars[5]=savedAction;
		this.stateVars[9]=savedFrame;
		this.info2[8]=savedDir;
		this.loadSprite(this.stateVars[5],this.stateVars[9]);
		if(this.marked&&hit)return true;
		return false;
	}

	private int computeDamage(boolean byPlayer, int base, BattleUnit target, int skill) { //计算伤害
		int damage;
		if(byPlayer)
		{ 
			switch(skill)
			{
				case -1: 
					damage=(base-this.screen.player.getCooldownRemaining()-(this.screen.player.getStat(23)>=target.stats[3]?0:target.stats[3]-this.screen.player.getStat(23)))/2;
					break;
				case 8: 
					damage=GameWorld.randomRange(this.screen.player.skillDamage[skill][Player2.stats2[0][2]-1][0],this.screen.player.skillDamage[skill][Player2.stats2[0][2]-1][1]);
					break;
				case 10: 
					damage=GameWorld.randomRange(this.screen.player.skillDamage[skill][Player2.stats2[2][2]-1][0],this.screen.player.skillDamage[skill][Player2.stats2[2][2]-1][1]);
					break;
				default: 
					damage=GameWorld.randomRange(this.screen.player.skillDamage[skill][Player2.stats2[skill][2]-1][0],this.screen.player.skillDamage[skill][Player2.stats2[skill][2]-1][1]);
					break;
			}

			int roll=GameWorld.randomInt(1000);
			if(skill==-1&&roll<this.screen.player.getStat(13))
			{
				target.stateVars[8]=1;
				if(this.screen.player.modifiers[4]>0)
				{
					damage=damage*(100+this.screen.player.modifiers[4])/100;
				}
				else
				{
					damage<<=1;
				}

				this.screen.shakeTime=10;
			} 
			else
			{
				target.stateVars[8]=0;
			}
		} 
		else
		{ 
			damage=(base-this.screen.player.getStat(3))/2;
			int roll=GameWorld.randomInt(100);
			if(-1==skill&&roll<this.stats[2])
			{
				this.screen.shakeTime=10;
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
			for(int index=0;index<this.screen.pendingActors.size();++index){
				BattleUnit target;
				if((target=(BattleUnit)this.screen.pendingActors.elementAt(index))!=this.screen.player&&target!=this&&this.canCollideWith(target))
				{
					if(base==-1) //根据武器与技能计算伤害
					{
						base=this.screen.player.getStat(2);
					}
					int damage=this.computeDamage(byPlayer,base,target,skill);
					int hitType=0;
					
					if(this.kind==0) //是否是主角
					{
						hitType=1+((this.stateVars[5]-this.info2[8])/2-3);
						if(target.kind==33&&hitType==this.state_01){
							hitType=0;
						}
					}
					else if(skill!=-1)
					{
						if(target.kind!=43&&target.kind!=37&&target.kind!=46&&target.kind!=40&&
								target.kind!=38&&target.kind!=36&&target.kind!=47&&target.kind!=45&&target.kind!=33&&target.kind!=30)
						{
							if(Player2.stats2[skill][0]!=0)
							{
								hitType=Player2.stats2[skill][0]+this.state_01_B-1;
							}
						}
						else
						{
							hitType=0;
						}
					}

					int dealt;
					if((dealt=target.attack(damage,this.screen.player,hitType))>0){ this.screen.stepCounter=0; ++this.screen.gold; if(this.screen.gold>=200)GameMenu.unlockedFlags[3]=true; }

					hitAny=true;
					if(this==this.screen.player)this.screen.player.addStat(this.screen.player.getStat(17)*dealt/100,0);
				}
			}
		}
		else if((this.screen.fastMode||Timers.getElapsed(11)>5000L)&&this.canCollideWith(this.screen.player))
		{
			int damage=this.computeDamage(byPlayer,base,this.screen.player,skill);
			this.screen.player.attack(damage,this,0);
			hitAny=true;
		} 

		return hitAny;
	} 

	private boolean canCollideWith(BattleUnit other){
		int sx=this.stateVars[0]+this.screen.viewport[6];
		int sy=this.stateVars[1]+this.screen.viewport[7];
		
		if(this.x2-this.x1!=0&&this.y2-this.y1!=0)
		{
			if(this.kind!=49)
			{
				if(other!=this&&other.frame!=null&&other.stateVars[5]!=-1&&other.stateVars[5]!=255&&other.kind<49
						&&(other==this.screen.player?other.info2[9]!=12&&other.info2[9]!=13:other.info2[9]!=3)&&other.info2[9]!=2&&other.marked
						&&!(other instanceof Enemy)
						&&GameCanvas.intersects(new short[]{(short)(this.x1+sx),(short)(this.y1+sy),(short)(this.x2+sx),(short)(this.y2+sy)},
						new short[]{(short)(other.bodyX1+other.stateVars[0]+this.screen.viewport[6]),(short)(other.bodyY1+other.stateVars[1]+this.screen.viewport[7]),
						(short)(other.bodyX2+other.stateVars[0]+this.screen.viewport[6]),(short)(other.bodyY2+other.stateVars[1]+this.screen.viewport[7])}))
				{
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public final void moveAlongPath(Actor event, boolean follow)
	{ 
		this.screen.snapToSlope(this);
		byte[] dirs={0,0,0,0};
		
		int targetX=this.info2[14]*GameWorld.tileSize[0];
		int targetY=this.info2[15]*GameWorld.tileSize[1];
		
		int farX=(targetX-this.stateVars[0])*10+this.stateVars[0];
		int farY=(targetY-this.stateVars[1])*10+this.stateVars[1];
		int dx;
		if(Math.abs(dx=this.screen.screenToTile(farX,farY,null,true)[0]-this.info2[0])<=this.getAttackRange()/2)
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
			this.setMode(this.info2[8],0);
			if(event!=null)
			{
				event.items.removeElement(this);
				return;
			}
		}
		else
		{ 
			if(this.vz==0&&this.vx!=dirs[0])this.setMode(dirs[0],1);
			this.vx=this.info2[8];
			int delay;
			if((delay=this.getAnimDelay())<2||this.stateVars[3]%delay==0){ ++this.stateVars[9]; this.stateVars[9]%=this.frame[this.stateVars[5]].length; }
			++this.stateVars[3];
			this.screen.moveUnit(this,this.getAttackRange(),dirs[0]);
			short[] tile=this.screen.screenToTile(this.stateVars[0],this.stateVars[1],null,true);
			this.info2[0]=(byte)tile[0];
			this.info2[1]=(byte)tile[1];
			int range=this.getAttackRange();
			short[] ahead=this.screen.offsetPosition(this.stateVars[0],this.stateVars[1],range,this.info2[8]);
			short aheadX=ahead[0];
			short aheadY=ahead[1];
			if(this==this.screen.player)this.screen.pickUpItems(this,this.getBounds(aheadX,aheadY));
			if(follow){ this.screen.moveCamera2(this.stateVars[0],this.stateVars[1],false,true); this.screen.redrawFlags=3; this.screen.rebuildRenderList(); }
		} 
	}

	public final boolean loadSprite(int sequence, int frameIndex)
	{
		this.y2=0;
		this.y1=0;
		this.x2=0;
		this.x1=0;

		if(sequence!=-1&&frameIndex<this.frame[sequence].length)
		{
			this.touchable=1;
			int meta;
			if((meta=this.screen.screen.isSpecialFrame(this.frame[sequence][frameIndex]))!=-1)
			{
				this.touchable=(byte)(meta>>26&15);
				short box;
				if((box=(byte)(meta>>13&511))!=-1)
				{
					box=(short)(meta>>13&8191);
				}

				int packed;
				if((packed=this.screen.screen.getFrameInfo(box))!=0)
				{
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

	public final void loadBounds()
	{ 
		this.bodyY2=0;
		this.bodyY1=0;
		this.bodyX2=0;
		this.bodyX1=0;
		int meta;
		if((meta=this.screen.screen.isSpecialFrame(this.frame[0][0]))!=-1)
		{
			this.touchable=(byte)(meta>>26&15);
			short box;
			if((box=(byte)(meta&8191))!=-1)
			{
				box=(short)(meta&8191);
			}

			int packed;
			if((packed=this.screen.screen.getFrameInfo(box))!=0)
			{
				this.bodyX1=(byte)((byte)(packed>>>24)-128);
				this.bodyY1=(byte)((byte)(packed>>16)-128);
				this.bodyX2=(byte)((byte)(packed>>8)-128);
				this.bodyY2=(byte)((byte)packed-128);
			}
		}
	}

	public final void loadHitBox(int sequence, int frameIndex)
	{ 
		this.bodyY2=0;
		this.bodyY1=0;
		this.bodyX2=0;
		this.bodyX1=0;
		if(sequence!=-1&&0<this.frame[sequence].length)
		{
			int meta;
			if((meta=this.screen.screen.isSpecialFrame(this.frame[sequence][0]))!=-1)
			{
				this.touchable=(byte)(meta>>26&15);
				short box;
				if((box=(byte)(meta&8191))!=-1)
				{
					box=(short)(meta&8191);
				}

				int packed;
				if((packed=this.screen.screen.getFrameInfo(box))!=0)
				{
					this.bodyX1=(byte)((byte)(packed>>>24)-128);
					this.bodyY1=(byte)((byte)(packed>>16)-128);
					this.bodyX2=(byte)((byte)(packed>>8)-128);
					this.bodyY2=(byte)((byte)packed-128);
				}
			}
		}
	}

	public final void reset(){ this.stats[0]=this.stats[16]; this.moveTo(this.info2[2],this.info2[3],true); this.setMode(this.info2[8],0);}

	public final BattleUnit summon(int type, int skill, int dir, boolean flag)
	{ 
		int sequence=type;
		for(int index=0;index<this.screen.tileIds[1].length;++index)
		{
			if((this.screen.screen.spriteData[this.screen.tileIds[1][index]]>>4&63)==type)
			{
				sequence=this.screen.tileIds[1][index];
				break;
			}
		}

		BattleUnit unit;
		((Enemy)(unit=new Enemy(this.screen,0,0,flag))).configure(skill,this);
		unit.spawnAt(this.info2[0],this.info2[1],sequence,0,2);
		unit.setMode(dir,0);
		this.screen.effects.addElement(unit);
		this.screen.addToRenderList(unit);
		return unit;
	}

	public void onChanged(int value){ }

	/** 绘制血条 */
	private void drawHealthBar(Graphics g, short[] bounds)
	{
		try
		{
			int barWidth=this.stats[0]*20/this.stats[16];
			int centerX=this.stateVars[0]+this.screen.viewport[6];
			int baseY=this.stateVars[1]+this.screen.viewport[7];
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

	public final int getAnimDelay(){ return (this.frameMeta&15)*this.touchable;}

	public final boolean isBlocked(){ return this.screen.tryMove(this,1,3)!=null;}

  /** 获取追随边框范围 */
	public final short[] getBounds(int x, int y) 
	{ 
  		short[] bounds;
  		(bounds=new short[4])[0]=(short)(-(this.width/2)+x);
  		bounds[1]=(short)(-this.kindHeight+GameWorld.tileSize[1]/2+y);
  		bounds[2]=(short)(this.width/2+x);
  		bounds[3]=(short)(GameWorld.tileSize[1]/2+y);
  		return bounds;
  	}

/** 移动该角色到指定坐标 */
	public final void setPosition(short px, short py)
	{ 
		short[] tile;
		if((tile=this.screen.screenToTile(px,py,null,true))[0]>=0&&tile[1]>=0&&tile[0]<this.screen.viewport[10]&&tile[1]<this.screen.viewport[11])
		{
			this.stateVars[0]=px;
			this.stateVars[1]=py;
			this.info2[0]=(byte)tile[0];
			this.info2[1]=(byte)tile[1];
			if(this.kind==0)this.screen.moveCamera2(this.stateVars[0],this.stateVars[1],false,false);
			this.screen.redrawFlags|=6;
		}
	}

	public final void chooseAction(int mode)//选择行动
	{ 
		if(this.frame==null)return;
		if(mode==0){ this.setMode(this.info2[8],0); return; }
		if(this.info2[9]==2){ this.setMode(this.info2[8],0); this.info2[10]=2; return; }

		byte[] dirs=new byte[] { 0, 1 };
		int move=1;
		choose:
		{
			if(this.kind!=49)
			{
				BattleUnit player=this.screen.player;
				if(this.kind==40&&Math.abs(this.info2[0]-player.info2[0])<=this.stats[4]&&Math.abs(this.info2[1]-player.info2[1])<=this.stats[4])
				{
					if(this.kind==40)
					{
						dirs=new byte[4];
						for(int index=0;index<dirs.length;++index)
						{
							dirs[index]=(byte)index;
						}
						short targetX=this.screen.player.stateVars[0];
						short targetY=this.screen.player.stateVars[1];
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
					this.shuffleDirs(dirs,this.screen.player.stateVars[0],this.screen.player.stateVars[1]);
					break choose;
				}
			}

			int roll=GameWorld.randomInt(100);
			if(this.kind==49&&roll<20||this.kind!=49&&roll<50)
			{ 
				dirs[0]=this.info2[8];
				dirs[1]=(byte)((this.info2[8]+1)%2);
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
			if(this.info2[0]<=25||this.info2[0]>28||this.info2[1]<=10||this.info2[1]>16)
			{
				if(this.info2[0]>25&&this.info2[0]<=28)
				{
					if(this.info2[1]<=10||this.info2[1]>16)
					{
						if(this.info2[1]<=10)
						{
							dirs[0]=0;
						}
						else
						{
							dirs[0]=2;
						}
					}
				}
				else if(this.info2[0]<=25)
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
				this.moveTo(this.info2[0],this.info2[1],true);
				if(this.info2[0]>25&&this.info2[0]<=28)this.info2[14]=this.info2[0];
				else this.info2[14]=27;
				if(this.info2[1]>10&&this.info2[1]<=16)this.info2[15]=this.info2[1];
				else this.info2[15]=15;
				this.vList=new PathFinder(this,visited,this.info2[0],this.info2[1],this.info2[14],this.info2[15],GameWorld.directions8,this.screen.mapTiles).path;
				this.uv=0;
				this.vz=0;
				this.vx=-1;
				this.setMode(this.info2[8],12);
				return;
			}
		}

		if(move!=0)
		{
			int range=this.getAttackRange();

			for(int index=0;index<dirs.length;++index)
			{
				BattleUnit other;
				if((other=this.screen.moveUnit(this,range,dirs[index]))==null||other==this.screen.player||other.stateVars[5]<0)
				{
					this.setMode(dirs[index],1);
					return;
				}
			}
			return;
		}

		if(this.kind==40)
		{
			if(GameWorld.randomInt(100)<70)
			{
				this.setMode(this.info2[8],0); this.info2[10]=4; return;
			} 
			if(this.kind!=48&&this.kind!=49&&this.canHitFrom(this.screen.player,this.facingToward(this.screen.player)))
			{
				this.selectSkill(this.facingToward(this.screen.player));
				return;
			}
		}
		else 
		{
			if(GameWorld.randomInt(100)<50) 
			{
				this.setMode(this.info2[8],0); this.info2[10]=4; return;
			} 
			if(this.kind!=48&&this.kind!=49&&this.canHitFrom(this.screen.player,this.facingToward(this.screen.player)))
			{
				this.selectSkill(this.facingToward(this.screen.player));
			}
		}
	}

	private void dropLoot(){ 
		if(this.kind!=0)
		{
			int amount=this.stats[7];
			int itemId=this.screen.screen.countQ+amount;
			if(amount<5)
			{
				Trap coin;
				(coin=new Trap(this.screen,0,0,itemId,amount)).moveTo(this.info2[0],this.info2[1]-1,true);
				this.screen.items.addElement(coin);
			}

			Vector candidates;
			if(GameWorld.randomInt(100)<this.stats[8]&&(candidates=this.findUnitsOfType(this.stats[9])).size()>0)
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
					if(GameWorld.randomInt(4)<1){ itemIndex=((Integer)candidates.elementAt(0)).intValue(); }
					else{ itemIndex=((Integer)candidates.elementAt(GameWorld.randomInt(candidates.size()))).intValue(); }
				}
				else { itemIndex=((Integer)candidates.elementAt(GameWorld.randomInt(candidates.size()))).intValue(); }

				if(itemIndex>0)
				{
					if(roll<GameWorld.levelWeights[3])level=3;
					else if(roll<GameWorld.levelWeights[2])level=2;
					else if(roll<GameWorld.levelWeights[1])level=1;
					else if(roll<GameWorld.levelWeights[0])level=0;

					String[] name={""};
					this.screen.player.getItemField(itemIndex,0,name);
					Trap drop;
					(drop=new Trap(this.screen,0,0,itemIndex,level)).moveTo(this.info2[0],this.info2[1],true);
					this.screen.items.addElement(drop);
				}
			}
		} 
	}

	public final Vector findUnitsOfType(int type){
		Vector result=new Vector();
		int count=(this.screen.screen.listP.size()-2)/2;

		for(int index=0;index<count;++index)
		{
			if(this.screen.player.getItemField(index,10,null)==type)
			{
				result.addElement(new Integer(index));
			}
		}

		return result;
	}

	public int getAttackRange(){ return this.stats==null?6:this.stats[6];}

	public final boolean hasItem(int type){
		if(this.kind<=0&&this.frame!=null)
		{
			return false;
		}
		if(this.info2[9]==3)
		{ 
			return false;
		}
		if(this.info2[7]>0) { 
			return GameWorld.hasTrigger(this.screen.mapScripts[this.info2[7]],4,this.screen.eventFlag(-1,this.info2[7],0,false));
		}
		return false;
	}

	public final boolean useItem(int type)
	{
		boolean handled=false;
		if(type>=0)
		{
			if(this.kind<=0&&this.frame!=null)
			{	
				return false;
			}
			if(this.info2[9]==3&&type!=8)
			{
				return false;
			}
			if(this.info2[7]<=0)
			{
				return false;
			}
			Actor event=new Actor(this.info2[7],type,this.screen.eventFlag(-1,this.info2[7],0,false),this,false);
			handled=this.screen.runEvent(event);
			if(this.screen.mapScripts[this.info2[7]]!=null && event.timer!=this.screen.mapScripts[this.info2[7]].length)
			{
				this.screen.pendingEvents.addElement(event);
				this.screen.stateValue(0,14,true);
			}
		}
		return handled;
	}

	public boolean step(int tick) { return update(tick,true); }
}
