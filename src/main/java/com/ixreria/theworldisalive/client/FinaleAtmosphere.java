/*
 * Applies a client-side time, weather, fog and screen-fade effect driven by modes sent from the
 * server. receive stores the mode together with the server's day, rain and thunder values. Each
 * client tick then forces time and weather and counts the lease down. When the lease expires, the
 * level changes or the player logs out, the stored values are restored to the level.
 */
package com.ixreria.theworldisalive.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "theworldisalive", value = Dist.CLIENT)
public final class FinaleAtmosphere {
    private static int mode;
    private static int age;
    /**
     * Ticks left before the effect lapses; each receive refills it to 100.
     */
    private static int lease;
    private static int entered;
    private static long serverDay;
    private static float serverRain;
    private static float serverThunder;
    private static ClientLevel world;

    /**
     * Mode 0 means off, 3 and above counts as sanctuary, and 5 is red. corruptionBlend reaches 0.5
     * after 35 ticks in mode 5.
     */
    public static boolean active(){return mode!=0&&lease>0;} public static boolean sanctuary(){return active()&&mode>=3;} public static boolean red(){return active()&&mode==5;} public static float corruptionBlend(){return red()?Math.min(1F,entered/70F):0F;}

    /**
     * A new level first drops the state tied to the old one.
     */
    public static void receive(int newMode,int newAge,long day,float rain,float thunder){Minecraft c=Minecraft.m_91087_();var l=c.f_91073_;if(l==null)return; if(world!=l){clear();world=l;} serverDay=day;serverRain=rain;serverThunder=thunder; if(newMode==0){clear();return;} if(newMode!=mode)entered=0; mode=newMode;age=newAge;lease=100;}

    private static void clear(){if(world!=null&&Minecraft.m_91087_().f_91073_==world){world.m_104746_(serverDay);world.m_46734_(serverRain);world.m_46707_(serverThunder);}mode=0;age=0;lease=0;entered=0;world=null;}

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event){clear();}
    /**
     * In mode 5, rain rises by entered/80 up to 0.9, so it reaches 0.5 after 40 ticks.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event){if(event.phase!=TickEvent.Phase.END||!active())return;Minecraft c=Minecraft.m_91087_();if(c.m_91104_())return;if(c.f_91073_!=world||--lease==0){clear();return;}age++;entered++;long day=mode==2||mode==4||mode==5?18000L:6000L;world.m_104746_(day);world.m_46734_(mode==5?Math.min(.9F,entered/80F):0);world.m_46707_(mode==5?.25F:0);}

    public static boolean fog(ViewportEvent.ComputeFogColor event){if(!active())return false;if(mode==2){float t=Math.min(1,Math.max(0,(age-95)/65f));event.setRed(.008f+t*.65f);event.setGreen(.016f+t*.73f);event.setBlue(.065f+t*.8f);}else if(mode==3){event.setRed(.7f);event.setGreen(.8f);event.setBlue(.94f);}else if(mode==5){float t=corruptionBlend();event.setRed(.009f+.66f*t);event.setGreen(.005f+.004f*t);event.setBlue(.022f+.014f*t);}else if(mode==4){event.setRed(.009f);event.setGreen(.005f);event.setBlue(.022f);}else{event.setRed(.55f);event.setGreen(.64f);event.setBlue(.76f);}return true;}

    /**
     * In mode 2 a dark fill fades in until age 100, then a pale fill fades from 1 at age 100 to 0
     * at age 180.
     */
    @SubscribeEvent public static void overlay(RenderGuiEvent.Post event){if(!active())return;float alpha;int color;if(mode==2){alpha=age<100?Math.min(.96f,age/65f):Math.max(0,(180-age)/80f);color=age<100?0x030B32:0xDCEAFF;}else if(mode==3&&entered<35){alpha=Math.max(0,(35-entered)/35f)*.5f;color=0xDCEAFF;}else return;Window window=Minecraft.m_91087_().m_91268_();event.getGuiGraphics().m_280509_(0,0,window.m_85445_(),window.m_85446_(),((int)(alpha*255)<<24)|color);}
    private FinaleAtmosphere(){}
}
