/*
 * Drives read-aloud on a page through injected script. startSpeechCode defines the page functions
 * and starts reading, while nextSpeechCode and stopSpeechCode only call those functions, so the
 * start script must run first. Each spoken element is selected, scrolled into view when needed and
 * its text handed to window.meta.startSpeech, and nextSpeechCode advances to the stored next
 * element.
 */
package cn.zalnevik.script;

public class SpeechScripts {
	
	private static SpeechScripts instance;

	private SpeechScripts() {}

	public static SpeechScripts getInstance() {
		if (instance == null) {
			synchronized (SpeechScripts.class) {
				if (instance == null)
					instance = new SpeechScripts();
			}
		}
		return instance;
	}
	
	public String nextSpeechCode() {
		return "metaNextSpeech();";
	}
	
	/**
	 * metaStartSpeech gathers h1, h2, h3, p, div and span elements grouped by tag, not in page
	 * order, and reads from the first whose top lies strictly within one screen height below the
	 * scroll position; if none does, it calls window.meta.clickSpeech, and the click handler can
	 * start reading from a tapped element.
	 */
	public String startSpeechCode() {
		// metaCurrentSpeech stores the next element before speaking: next sibling, else the
		// parent's, else the grandparent's. A candidate holding any link is dropped, and one with
		// children becomes its first child. SCRIPT elements are skipped, and null ends reading via
		// window.meta.stopSpeech. Scrolling happens only when the top is beyond 80% of the client
		// height.
		return "var metaSpeechElement=null;" +
				"var metaClickFun=function(e){e.preventDefault();metaCurrentSpeech(e.target);};" +
				"function metaScrollElement(element){" +//滚动到可视区域
				"var scrollTop=document.scrollingElement.scrollTop;" +
				"var elementTop=element.offsetTop;" +
				"if(elementTop>scrollTop+metaClientHeight()*0.8){window.scrollTo(0, elementTop);}" +
				"}" +
				"function metaSelectElement(element){" +//选择并滚动到区域
				"metaScrollElement(element);" +
				"var range=document.createRange();range.selectNode(element);" +
				"window.getSelection().removeAllRanges();" +
				"window.getSelection().addRange(range);" +
				"}" +
				"function metaNextSpeech(){" +//下一句
				"metaCurrentSpeech(metaSpeechElement);" +
				"}" +
				"function metaStopSpeech(){" +//停止朗读
				"window.getSelection().removeAllRanges();" +
				"document.removeEventListener('click',metaClickFun);" +
				"}" +
				"function metaCurrentSpeech(element){" +
				"if(element!=null){" +
				"var elementSibling=element.nextElementSibling;" +//同级别兄弟元素
				"if(elementSibling!=null){metaSpeechElement=elementSibling;}" +
				"else{" +//没有
				"var parent=element.parentNode;" +
				"if(parent!=null){" +//父级别兄弟元素
				"var parentSibling=parent.nextElementSibling;" +
				"if(parentSibling!=null){metaSpeechElement=parentSibling;}" +
				"else{" +//没有
				"var grand=parent.parentNode;" +
				"if(grand!=null){" +//父父级别兄弟元素
				"var grandSibling=grand.nextElementSibling;" +
				"if(grandSibling!=null){metaSpeechElement=grandSibling;}" +
				"else{metaSpeechElement=null;}" +
				"}" +
				"}" +
				"}" +
				"if(metaSpeechElement!=null){" +//判断本元素
				"var aLength=metaSpeechElement.getElementsByTagName('a').length;" +//有a
				"var childLength=metaSpeechElement.children.length;" +//有子元素
				"if(aLength!=0){metaSpeechElement=null;}" +
				"else if(childLength!=0){metaSpeechElement=metaSpeechElement.firstElementChild;}" +
				"}" +
				"}" +
				"if(element.tagName=='SCRIPT') metaNextSpeech();" +
				"else{var text=element.textContent;metaSelectElement(element);window.meta.startSpeech(text+'@ ');}}" +
				"else{window.meta.stopSpeech();}" +
				"}" +
				"function metaStartSpeech(){" +//开始朗读
				"document.addEventListener('click',metaClickFun);" +
				"var tagArray=['h1','h2','h3','p','div','span'];" +
				"var textElements=[];" +
				"for(var i=0;i<tagArray.length;i++){" +
				"var tagElements=document.getElementsByTagName(tagArray[i]);" +
				"for(var j=0;j<tagElements.length;j++){textElements.push(tagElements[j]);}" +
				"}" +
				"var scrollTop=document.scrollingElement.scrollTop;" +
				"var screenHeight=window.screen.height;" +
				"for(var i=0;i<textElements.length;i++){" +
				"var element=textElements[i];" +
				"var offsetTop=element.offsetTop;" +
				"if(offsetTop>scrollTop&&offsetTop<scrollTop+screenHeight){" +//找到可见文本
				"metaCurrentSpeech(element);return;" +
				"}" +
				"}" +
				"window.meta.clickSpeech();" +
				"}" +//end
				"metaStartSpeech();";
	}
	
	/**
	 * Clears the selection and removes the click handler added at start.
	 */
	public String stopSpeechCode() {
		return "metaStopSpeech();";
	}
	
}
